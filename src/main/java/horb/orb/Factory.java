/*
 * Supplies the plain socket and the buffered Data streams that a connection is built from. A
 * subclass can override any of the three methods to change the transport.
 */
package horb.orb;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Makes the socket and streams of a Connection. */
public class Factory {

    public Socket createSocket(String host, int port) throws IOException {
        return new Socket(host, port);
    }

    public OutputStream createOutputStream(OutputStream os) {
        // The buffering holds written bytes until the stream is flushed.
        return new DataOutputStream(new BufferedOutputStream(os));
    }

    public InputStream createInputStream(InputStream is) {
        return new DataInputStream(new BufferedInputStream(is));
    }
}
