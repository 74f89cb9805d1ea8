package demo.module;

public class Module {
}
