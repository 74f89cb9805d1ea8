package demo;

public class Hello {
    private int count;

    public Hello() {
        count = 1;
    }

    public Hello(int count) {
        this.count = count;
    }

    public void greet(String name) {
        System.out.println("Hello, " + name);
    }

    public void greet(String name, int times) {
        for (int i = 0; i < times; i++) {
            greet(name);
        }
    }

    public static class Inner {
        public String name() {
            return "inner";
        }
    }

    public static void main(String[] args) {
        new Hello(2).greet("profiler", 2);
    }
}
