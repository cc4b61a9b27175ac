package horb.orb;

import java.io.IOException;

/** The connection that a RequestServer and its skeletons talk through. */
public interface IOCI {

    void setProperty(int key, Object value);

    short recvMessageType() throws IOException;

    /** Reads the client's version and answers with a status: 0 when it is the server's. */
    boolean recvConnectServer() throws IOException;

    NetIOCIInfo recvCreateObject() throws IOException;

    NetIOCIInfo recvConnectObject() throws IOException;

    NetIOCIInfo recvReleaseObject() throws IOException;

    MethodInfo acceptMethod() throws IOException;

    void sendStatus(short status) throws IOException;

    void sendObjectID(String objectID) throws IOException;

    void sendString(String s) throws IOException;

    String recvString() throws IOException;

    void sendShort(short s) throws IOException;

    short recvShort() throws IOException;

    /** Flushes what was sent. */
    void kick() throws IOException;

    /** Closes the connection. */
    void release() throws IOException;
}
