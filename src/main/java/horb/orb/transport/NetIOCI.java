/*
 * Reads and writes the request protocol over one TCP connection. Each recv method reads a fixed
 * sequence of fields from the input stream, and each send method writes one field, with nothing
 * leaving until kick flushes. A server reads the message type first and then calls the matching
 * recv method, so the field order here must mirror exactly what clients send.
 */
package horb.orb.transport;

import horb.orb.Factory;
import horb.orb.HORBServer;
import horb.orb.IOCI;
import horb.orb.MethodInfo;
import horb.orb.NetIOCIInfo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * The IOCI over a TCP Connection. The wire is the Data streams': a request starts with a short
 * message type, numbers are shorts and strings are UTF. A client writes its requests with the
 * same send methods and reads the answers with the recv methods.
 */
public class NetIOCI implements IOCI {

    private static final Category cat = Category.getInstance(NetIOCI.class.getName());

    private final Connection connection;
    private final DataInputStream in;
    private final DataOutputStream out;
    private boolean trace;

    /** Serves an accepted socket. */
    public NetIOCI(Socket socket, Factory factory) throws IOException {
        this(new Connection(socket, factory));
    }

    /** Connects to a server. */
    public NetIOCI(String host, int port, Factory factory) throws IOException {
        this(new Connection(host, port, factory));
    }

    /**
     * Both public constructors pass through here and take the Connection's streams once, so every
     * read and write uses the same two streams.
     */
    private NetIOCI(Connection connection) {
        this.connection = connection;
        in = connection.getDataInputStream();
        out = connection.getDataOutputStream();
    }

    /** Property 0 logs each message type received. */
    public void setProperty(int key, Object value) {
        // Any value, even null, turns tracing on for key 0. Other keys are ignored, and tracing is
        // never turned off.
        if (key == 0)
            trace = true;
    }

    public short recvMessageType() throws IOException {
        short code = in.readShort();
        if (trace)
            cat.debug("message type " + code);
        return code;
    }

    public boolean recvConnectServer() throws IOException {
        // The version is compared, answered and flushed here, so the caller only acts on the
        // result: status 0 for a match, 9 otherwise.
        boolean same = in.readShort() == HORBServer.VERSION;
        sendStatus((short)(same ? 0 : 9));
        kick();
        return same;
    }

    public NetIOCIInfo recvCreateObject() throws IOException {
        NetIOCIInfo info = new NetIOCIInfo();
        info.className = in.readUTF();
        info.major_version = in.readShort();
        info.constructorNo = in.readShort();
        return info;
    }

    public NetIOCIInfo recvConnectObject() throws IOException {
        // A connect request begins like a release, with the object ID, then adds the class name
        // and major version; it has no constructor number.
        NetIOCIInfo info = recvReleaseObject();
        info.className = in.readUTF();
        info.major_version = in.readShort();
        return info;
    }

    public NetIOCIInfo recvReleaseObject() throws IOException {
        NetIOCIInfo info = new NetIOCIInfo();
        info.objectID = in.readUTF();
        return info;
    }

    /**
     * Reads the call header in the order object ID, class number, method number. The method's
     * arguments stay on the stream for the skeleton's dispatch to read.
     */
    public MethodInfo acceptMethod() throws IOException {
        MethodInfo info = new MethodInfo();
        info.objectID = in.readUTF();
        info.classNo = in.readShort();
        info.methodNo = in.readShort();
        return info;
    }

    public void sendStatus(short status) throws IOException {
        sendShort(status);
    }

    public void sendObjectID(String objectID) throws IOException {
        sendString(objectID);
    }

    /**
     * writeUTF writes modified UTF-8 after a two-byte length, so a string longer than 65535
     * encoded bytes throws.
     */
    public void sendString(String s) throws IOException {
        out.writeUTF(s);
    }

    public String recvString() throws IOException {
        return in.readUTF();
    }

    public void sendShort(short s) throws IOException {
        out.writeShort(s);
    }

    public short recvShort() throws IOException {
        return in.readShort();
    }

    public void kick() throws IOException {
        out.flush();
    }

    public void release() {
        connection.close();
    }
}
