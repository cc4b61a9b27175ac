package horb.orb;

/** Creates and registers an object on demand, when a client asks for an ID the server lacks. */
public interface IActivator {
    void activate(String objectID);
}
