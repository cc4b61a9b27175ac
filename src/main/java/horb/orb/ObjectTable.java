package horb.orb;

import java.util.concurrent.ConcurrentHashMap;

/** The objects served, by object ID. */
public class ObjectTable extends ConcurrentHashMap<String, ObjectInfo> {

    /** Registers an object; port 0 binds it to no port, stop marks it stopped. */
    public void put(String className, String objectID, Skeleton skeleton, int port, boolean stop) {
        put(objectID, new ObjectInfo(className, skeleton, port, stop));
    }
}
