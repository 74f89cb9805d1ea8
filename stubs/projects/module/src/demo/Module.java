package demo;

public class Module {
    public static void main(String[] args) {
        System.out.println("IDE with the module runs");
    }
}
