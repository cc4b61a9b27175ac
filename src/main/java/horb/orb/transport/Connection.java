/*
 * Wraps a socket and the input and output streams that a Factory builds around it, either opening
 * a client socket to a host and port or adopting a socket a server has accepted. Both constructors
 * set linger 0, a timeout from HORBServer, TCP no-delay and keep-alive before building the
 * streams; on failure they close what they can, clear socket and rethrow as IOException. The
 * getters cast the streams to object or data stream types, so callers must ask for the type the
 * Factory produced. close shuts the streams and socket and nulls all three fields.
 */
package horb.orb.transport;

import horb.orb.Factory;
import horb.orb.HORBServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.log4j.Category;

class Connection {

    private static final Category cat = Category.getInstance (Connection.class.getName());

    protected Socket socket;
    protected InputStream is = null;
    protected OutputStream os = null;
    int lifeCounter;

    /**
     * Client side: opens the socket through the factory, and turns any failure, even an Error,
     * into an IOException after closing what was opened.
     */
    Connection(String host, int port, Factory factory) throws IOException {
	//
	// Connect to remote server (client)
	//
	try{
            
            socket = factory.createSocket(host,port);

            // A factory that returns null instead of throwing is treated as a failed connection.
            if ( socket == null )
                throw new IOException ();

            // reset the connection immediately on close
            
            socket.setSoLinger(true, 0);
            
            // Reads that block longer than the client timeout throw InterruptedIOException; the
            // server side uses getServerTimeout instead.
            socket.setSoTimeout( HORBServer.getClientTimeout() );
            socket.setKeepAlive(true); 
            socket.setTcpNoDelay(true);

            // Streams are built only after all socket options are set, so a failure in any option
            // call leaves is and os unset.
            init(factory);
        }
        catch(IOException e) {
            try {
                is.close();
            }
            catch(Exception e2){
                try {
                    os.close();
                } catch(Exception e3) {}
            }
            finally {
                try {
                    if ( socket != null )
                        socket.close();
                }
                catch(Exception e3) {}
                socket = null;    
            }
    	
            throw new IOException("CLIENT Connection IOE :: "+e);
        }
        catch(Exception e) {
            try {
                is.close();
            }
            catch(Exception e2){
                try {
                    os.close();
                } catch(Exception e3) {}
            }
            finally {
                try {
                    if ( socket != null )
                        socket.close();
                }
                catch(Exception e3) {}
                socket = null;    
            }
            throw new IOException("CLIENT  Connection :: "+e);
        }
	catch(Throwable t) {
	    cat.error(" Connection failed! "+t.getMessage());
            try {
                is.close();
            }
            catch(Exception e2){
                try {
                    os.close();
                } catch(Exception e3) {}
            }
            finally {
                try {
                    if ( socket != null )
                      socket.close();
                }
                catch(Exception e3) {}
                socket = null;    
            }
	    throw new IOException("CLIENT  Connection failure :: "+t.getMessage());
        } 
    }							

    /**
     * Server side: takes over an already accepted socket and sets the same options as the client,
     * but with the server timeout. A null socket throws before any field is set, and only
     * Exception, not Error, is caught and converted.
     */
    public Connection(Socket sock, Factory factory) throws IOException{

        //
        // Initialize local server (server)
        //	
        if (sock == null) 
                throw new IOException ();

        socket = sock;

        try {

            socket.setSoLinger(true, 0);
            socket.setSoTimeout(HORBServer.getServerTimeout());
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);

	    init(factory);

	}
	catch(IOException e) {
	    cat.error("IO SocketException initializing SERVER socket",e);
            try {
		is.close();
            }
            catch(Exception e2){
		try {
		    os.close();
		} catch(Exception e3) {}
            }
            finally {
                    try {
                        if ( socket != null )
                            socket.close();
                    }
		    catch(Exception e3) {}
		    socket = null;
            }
            throw new IOException("SERVER Connection IOE :: "+e);

	}
	catch(Exception e) {
            cat.error("Exception initializing SERVER socket"+e);
            try {
		is.close();
            }
            catch(Exception e2){
		try {
		    os.close();
		} catch(Exception e3) {}
            }
            finally {
                    try {
     		        if ( socket != null )
                            socket.close();
                    }
		    catch(Exception e3) {}
		    socket = null;
            }
            throw new IOException("SERVER Connection :: "+e);

        }
    }
    
    /**
     * Builds the output stream before the input stream; either may be a wrapper type that the
     * getters later cast to.
     */
    private void init(Factory factory) throws IOException {
         os = factory.createOutputStream(socket.getOutputStream());
         is = factory.createInputStream(socket.getInputStream());
    }

    Socket getSocket(){

    	return socket;
    }

    /**
     * Each typed getter throws ClassCastException if the Factory made a different stream type.
     */
    ObjectInputStream getObjectInputStream(){
    	return (ObjectInputStream)is;
    }
    ObjectOutputStream getObjectOutputStream(){
        return (ObjectOutputStream)os;
    }
    DataInputStream getDataInputStream(){
    	return (DataInputStream)is;
    }
    DataOutputStream getDataOutputStream(){
	return (DataOutputStream)os;
    }
    InputStream getInputStream(){
    	return is;
    }
    OutputStream getOutputStream(){
        return os;
    }
    /**
     * Does the same as close.
     */
    void connectionBroken(){
	close();
    }
    
    /**
     * Closes the output stream, then the input stream, and closes the socket in the finally block
     * even if a stream close threw. If closing the output throws an IOException, the input is
     * closed in the handler instead. All three fields end null, so a second call closes nothing.
     */
    void close(){
	try{
	    if(os != null){
		os.close();
	    }
	    if(is != null){
		is.close();
            }
	}
	catch(IOException e){
	    if (cat.isDebugEnabled ())
	       cat.debug(" I/O Error closing Output Stream: "+e);
	     try{
                  if(is != null){
                      is.close();
                  }
	     }
	     catch(IOException e2){}
	
	}

        catch(Exception ee){}
	finally{
		try{
		    if ( socket != null )
	    		socket.close();
		} catch(SocketException e){
			cat.error(" Error closing socket "+e);
		} catch(InterruptedIOException e){
			cat.error("Socket Interrupt Exception - "+e);
		} catch(IOException e){
			cat.error(" Error closing Socket I/O Stream "+e);
		} catch(Exception e){
			cat.error(" Error closing Exception "+e);
		} finally	{
			cat.debug(" Horb Connection Socket released");

			os   =  null;
			is	 =  null;
			socket	  =  null;
        }
	}
    }
}
