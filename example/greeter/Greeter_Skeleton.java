package greeter;

import horb.orb.IOCI;
import horb.orb.Skeleton;

import java.io.IOException;

/** The server side of Greeter, written as a generated skeleton would be: method 0 is hello. */
public class Greeter_Skeleton implements Skeleton {

    private Greeter greeter;

    public short getMajorVersion() {
        return 1;
    }

    public Object createObject(int constructorNo, IOCI ioci) {
        greeter = new Greeter();
        return greeter;
    }

    public Object getObject() {
        return greeter;
    }

    public void dispatch(IOCI ioci, int classNo, int methodNo) throws IOException {
        switch (methodNo) {
        case 0:
            String name = ioci.recvString();
            ioci.sendString(greeter.hello(name));
            ioci.kick();
            break;
        default:
            throw new IOException("Greeter has no method " + methodNo);
        }
    }

    public void objectReleasedHook() {
        // a Greeter holds nothing to free
    }
}
