package horb.orb;

import java.io.IOException;

/** The server side of a served class, named <className>_Skeleton. */
public interface Skeleton {

    short getMajorVersion();

    /** Creates the object with the given constructor, reading its arguments from ioci. */
    Object createObject(int constructorNo, IOCI ioci) throws IOException;

    Object getObject();

    /** Reads the arguments, calls the method on the object and sends the result. */
    void dispatch(IOCI ioci, int classNo, int methodNo) throws IOException;

    void objectReleasedHook();
}
