package greeter;

/** The example's served class. */
public class Greeter {

    public String hello(String name) {
        return "Hello, " + name + "!";
    }
}
