package greeter;

import horb.orb.Factory;
import horb.orb.HORBServer;
import horb.orb.transport.NetIOCI;

/** Connects to a running server (args: host port), creates a Greeter and calls hello twice. */
public class GreeterClient {

    public static void main(String[] args) throws Exception {
        NetIOCI ioci = new NetIOCI(args[0], Integer.parseInt(args[1]), new Factory());

        ioci.sendShort((short)0);                       // connect to the server
        ioci.sendShort(HORBServer.VERSION);
        ioci.kick();
        System.out.println("connect server: status " + ioci.recvShort());

        ioci.sendShort((short)3);                       // create a Greeter
        ioci.sendString(Greeter.class.getName());
        ioci.sendShort((short)1);                       // major version
        ioci.sendShort((short)0);                       // constructor number
        ioci.kick();
        short status = ioci.recvShort();
        if (status != 0) {
            System.out.println("create: status " + status);
            ioci.release();
            return;
        }
        String objectID = ioci.recvString();
        System.out.println("created " + objectID + " at " + ioci.recvString());

        for (String name : new String[] {"Ada", "Linus"}) {
            ioci.sendShort((short)-5426);               // call hello
            ioci.sendString(objectID);
            ioci.sendShort((short)0);                   // class number
            ioci.sendShort((short)0);                   // method number
            ioci.sendString(name);
            ioci.kick();
            System.out.println(ioci.recvString());
        }

        ioci.sendShort((short)2);                       // release the object
        ioci.sendString(objectID);
        ioci.kick();
        System.out.println("release object: status " + ioci.recvShort());

        ioci.sendShort((short)1);                       // release the server
        ioci.kick();
        ioci.release();
    }
}
