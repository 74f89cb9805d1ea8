package second;

public class Main {
    public static void main(String[] args) {
        System.out.println("Second runs, second.mode=" + System.getProperty("second.mode"));
    }
}
