/*
 * Pairs a served object's skeleton with its class name, port and stopped flag: the entry the
 * objectTable keeps under each object ID.
 */
package horb.orb;

/** An object served, as the objectTable holds it. */
public class ObjectInfo {

    static class ObjectStatus {
        String className;
        int port;
        boolean stop;
    }

    final ObjectStatus os = new ObjectStatus();
    private final Skeleton skeleton;

    ObjectInfo(String className, Skeleton skeleton, int port, boolean stop) {
        os.className = className;
        os.port = port;
        os.stop = stop;
        this.skeleton = skeleton;
    }

    Skeleton getSkeleton() {
        return skeleton;
    }
}
