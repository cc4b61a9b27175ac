/*
 * Runs a real HORBServer on a free port and drives it over sockets with NetIOCI clients. It checks
 * each message type: connect server 0, release server 1, release object 2, create 3, connect
 * object 4 and method call -5426. Objects live in the static objectTable shared by all
 * connections, so each test works with its own clients and IDs. Two nested skeletons change
 * Greeter's behaviour: one signals its release through a latch, and one makes creation fail.
 */
package horb.orb;

import static org.junit.jupiter.api.Assertions.*;

import greeter.Greeter_Skeleton;
import horb.orb.transport.NetIOCI;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RequestServerTest {

    static final String GREETER = "greeter.Greeter";
    /**
     * Counted down by Tracked_Skeleton's release hook. One count is enough because only one test
     * creates a Tracked object.
     */
    static final CountDownLatch released = new CountDownLatch(1);
    static HORBServer server;

    /** Serves class "horb.orb.RequestServerTest$Tracked": a Greeter that tells when it is released. */
    public static class Tracked_Skeleton extends Greeter_Skeleton {
        public void objectReleasedHook() {
            released.countDown();
        }
    }

    /** Serves class "horb.orb.RequestServerTest$Failing": a Greeter whose creation gives null. */
    public static class Failing_Skeleton extends Greeter_Skeleton {
        public Object createObject(int constructorNo, IOCI ioci) {
            return null;
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the server take a free port, which tests read back from serverStatus. The
        // daemon thread lets the JVM exit while run is still blocked in accept.
        server = new HORBServer(0);
        Thread thread = new Thread(server);
        thread.setDaemon(true);
        thread.start();
    }

    static NetIOCI client() throws IOException {
        return new NetIOCI("localhost", server.serverStatus.port, new Factory());
    }

    /** Sends a request: its type, then each argument, a number as a short, a String as UTF. */
    static NetIOCI send(NetIOCI ioci, int type, Object... args) throws IOException {
        ioci.sendShort((short)type);
        for (Object arg : args) {
            // For example, send(ioci, 3, GREETER, 1, 0) writes short 3, the class name as UTF,
            // then shorts 1 and 0, and flushes.
            if (arg instanceof String)
                ioci.sendString((String)arg);
            else
                ioci.sendShort(((Number)arg).shortValue());
        }
        ioci.kick();
        return ioci;
    }

    /** Creates an object, answering its ID. */
    static String create(NetIOCI ioci, String className) throws IOException {
        // A successful create answers status 0, the object ID and then a contact address. The
        // address is read and dropped so the stream stays aligned for the next answer.
        assertEquals(0, send(ioci, 3, className, 1, 0).recvShort());
        String objectID = ioci.recvString();
        ioci.recvString();
        return objectID;
    }

    @Test
    void startServesSeveralConnectedClientsAtOnce() throws IOException {
        NetIOCI first = client(), second = client();
        // The second client is answered before the first has sent anything, which a server
        // handling one connection at a time could not do.
        assertEquals(0, send(second, 0, HORBServer.VERSION).recvShort());
        assertEquals(0, send(first, 0, HORBServer.VERSION).recvShort());
    }

    @Test
    void connectAnswersNineForAnotherVersion() throws IOException {
        assertEquals(9, send(client(), 0, HORBServer.VERSION + 1).recvShort());
    }

    @Test
    void createAnswersTheObjectIDAndContactAddress() throws IOException {
        NetIOCI ioci = client();
        assertEquals(0, send(ioci, 3, GREETER, 1, 0).recvShort());
        assertTrue(HORBServer.objectTable.containsKey(ioci.recvString()));
        assertTrue(ioci.recvString().startsWith(HORBServer.getLocalHostAddress() + ":" + HORBServer.getProcessID() + ":"));
        // Status 1 answers both an unknown class and a skeleton whose createObject returns null.
        assertEquals(1, send(ioci, 3, "greeter.Nothing", 1, 0).recvShort());
        assertEquals(1, send(ioci, 3, RequestServerTest.class.getName() + "$Failing", 1, 0).recvShort());
        // Status 9 answers a major version other than the skeleton's 1.
        assertEquals(9, send(ioci, 3, GREETER, 2, 0).recvShort());
        assertEquals(0, send(ioci, 3, GREETER, 0, 0).recvShort(), "a major version of 0 is not checked");
    }

    @Test
    void connectFindsARegisteredObjectOfTheSameClass() throws IOException {
        NetIOCI owner = client(), other = client();
        assertEquals(0, send(owner, 3, GREETER, 1, 0).recvShort());
        String objectID = owner.recvString(), contact = owner.recvString();
        assertEquals(0, send(other, 4, objectID, GREETER, 1).recvShort());
        assertEquals(contact, other.recvString());
        // Connecting needs both a registered ID and the class it was registered under; a mismatch
        // in either answers 1.
        assertEquals(1, send(other, 4, objectID, "greeter.Other", 1).recvShort());
        assertEquals(1, send(other, 4, "unknown", GREETER, 1).recvShort());
    }

    @Test
    void connectActivatesAnUnknownObject() throws IOException {
        // The activator registers a Greeter under the requested ID, so the lookup that found
        // nothing now succeeds. It is reset in finally so other tests see no activator.
        RequestServer.activation(objectID -> {
            Greeter_Skeleton skeleton = new Greeter_Skeleton();
            skeleton.createObject(0, null);
            HORBServer.objectTable.put(GREETER, objectID, skeleton, 0, false);
        });
        try {
            assertEquals(0, send(client(), 4, "activated", GREETER, 1).recvShort());
        }
        finally {
            RequestServer.activation(null);
        }
    }

    @Test
    void callsAMethodOfTheObject() throws IOException {
        NetIOCI owner = client();
        String objectID = create(owner, GREETER);
        assertEquals("Hello, Ann!", send(owner, -5426, objectID, 0, 0, "Ann").recvString());
        // A second client can call an object that the first created, because objects live in the
        // shared table, not per connection.
        assertEquals("Hello, Bob!", send(client(), -5426, objectID, 0, 0, "Bob").recvString());
        NetIOCI unknown = send(client(), -5426, "unknown", 0, 0, "Cy");
        // A call on an unknown ID gets no answer. The read fails with an IOException that is not a
        // timeout, meaning the server closed the connection.
        assertFalse(assertThrows(IOException.class, unknown::recvString) instanceof SocketTimeoutException, "the server ends the connection");
    }

    @Test
    void releasesAnObject() throws IOException {
        NetIOCI ioci = client();
        assertEquals(0, send(ioci, 2, create(ioci, GREETER)).recvShort());
    }

    @Test
    void releasingTheServerClosesTheConnectionAndReleasesTheObject() throws Exception {
        NetIOCI ioci = client();
        create(ioci, RequestServerTest.class.getName() + "$Tracked");
        // Releasing the server closes this connection and releases the Tracked object created on
        // it, which the latch confirms within five seconds.
        send(ioci, 1);
        assertThrows(IOException.class, ioci::recvShort);
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }

    @Test
    void answersAJavaSerializationProbe() throws IOException {
        try (Socket socket = new Socket("localhost", server.serverStatus.port)) {
            // An ObjectOutputStream writes only its stream header when constructed. The server
            // must recognise that header and answer with the three shorts checked below.
            new ObjectOutputStream(socket.getOutputStream()).flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals(-21267, in.readShort());
            assertEquals(5, in.readShort());
            assertEquals(8, in.readShort());
        }
    }
}
