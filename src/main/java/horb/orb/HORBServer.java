package horb.orb;

import horb.orb.transport.NetIOCI;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Category;

/**
 * The request server: listens on its port and serves each accepted connection with a
 * RequestServer on the ThreadPool. Start it with the port as the only argument.
 */
public class HORBServer implements Runnable {

    private static final Category cat = Category.getInstance(HORBServer.class.getName());

    /** The version a client must send when it connects to the server. */
    public static final short VERSION = 1;

    /** The objects served, by object ID. */
    public static final ObjectTable objectTable = new ObjectTable();

    static class ServerStatus {
        int port;
        boolean versionCheck = true;
        long lastUsedTime;
    }

    final ServerStatus serverStatus = new ServerStatus();
    private final ServerSocket serverSocket;
    private final Factory factory = new Factory();

    /** Binds the port; port 0 takes a free one. */
    public HORBServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
        serverStatus.port = serverSocket.getLocalPort();
    }

    public void run() {
        msg("listening on port " + serverStatus.port);
        while (ThreadPool.isContinue()) {
            try {
                Socket socket = serverSocket.accept();
                ThreadPool.execute(new RequestServer(this, new NetIOCI(socket, factory)));
            }
            catch (IOException e) {
                cat.error("accepting a connection failed: " + e);
            }
        }
    }

    void msg(String message) {
        cat.info(message);
    }

    public static String getLocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        }
        catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }

    /** Socket timeout of a client connection, in ms. */
    public static int getClientTimeout() {
        return 30000;
    }

    /** Socket timeout of a served connection, in ms: an idle client is dropped after it. */
    public static int getServerTimeout() {
        return 600000;
    }

    public static void main(String[] args) throws IOException {
        new HORBServer(Integer.parseInt(args[0])).run();
    }
}
