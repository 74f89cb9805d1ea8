package demo;

public class Tool {
    public static void main(String[] args) {
        System.out.println("Tool of the web project runs");
    }
}
