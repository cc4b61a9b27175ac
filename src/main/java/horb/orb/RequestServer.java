/*
 * Serves one client connection: run reads a message type code from the IOCI in a loop and passes
 * each to a handler that reads the rest of the request, replies with a status and flushes it with
 * kick. Creating or connecting to an object stores its ID and skeleton in a one-entry cache.
 * methodCall checks that cache before the shared HORBServer.objectTable, and on a miss asks the
 * activator set through activation to activate the object, then looks it up once more. The loop
 * ends on message type 1, when ThreadPool.isContinue turns false, or on any thrown error; close
 * then releases the IOCI and calls the cached skeleton's release hook.
 */
package horb.orb;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.log4j.Category;

public class RequestServer implements Runnable{

    private static final Category cat = Category.getInstance (RequestServer.class.getName());
    HORBServer server;
    IOCI ioci;
    int serverPort;

    /**
     * Skeleton of the object most recently created, connected or called on this connection, paired
     * with objectIDCache; close calls its objectReleasedHook.
     */
    private Skeleton skeletonCache;
    private String objectIDCache;

    /**
     * Static, so one activator serves every RequestServer; while it is null, a lookup that misses
     * fails without an activation attempt.
     */
    static IActivator activator = null;

    RequestServer(HORBServer server, IOCI ioci){
	this.ioci = ioci;
	this.server = server;
        // Copied once at construction; connectToObject compares it with an object's registered
        // port, and a value of -1 turns that check off.
        this.serverPort = server.serverStatus.port;
    }

    public void run() {

    // Any exception ends the loop. Most are only logged at debug level, and an IOException other
    // than the two caught first is dropped silently; the finally block still closes the
    // connection.
    try {

        // With debug logging on, property 0 is set on the IOCI before the first message is read.
        if (cat.isDebugEnabled ())
           ioci.setProperty(0,null);

        short code;

        // isContinue is tested again right after the blocking recvMessageType, so a message that
        // arrives after shutdown is not handled.
        while (ThreadPool.isContinue()) { 

           code = ioci.recvMessageType();
       	   if (!ThreadPool.isContinue ()) break ;
           switch(code){

           case 0: // try to connect to the server (check client version)
	     recvConnectServer();
             break;

           case 1: // release the server
             // close runs here and again in the finally block; the second call finds ioci and
             // skeletonCache already null and does nothing.
             close();
             return;
	   
	   case 3: // create an HORB object
        	createInstance();
             break;
	   
           case 4: // connect to an HORB object.
		connectToObject();
             break;
	   
           case -5426: // invoke a method.
        	methodCall();
             break;
	   
           case 2: // release an HORB object
		closeObject();
             break;
       
           default: 
		// Unknown codes go to unknownRequest, which answers only -21267 and otherwise reads
		// nothing more from the stream.
		unknownRequest(code);
             
           }
        } 
    }
    catch(SocketException e){
        cat.debug("Horb Request Server Socket Exception - disconnected - "+e.getMessage());
    }
    catch(InterruptedIOException e){
        cat.debug("Horb Request Server Socket Interrupt Exception - - "+e.getMessage());
    }
    catch(NullPointerException e){
        cat.debug("Horb Request Server NPE: "+ e);
    }
    catch(RuntimeException e){
        cat.debug("Horb Request Server Exception: "+ e.getMessage());
    }
    catch(IOException e){
    }
    catch(Exception e){
        cat.debug("Horb Request Server error: "+ e);
    }
    catch(Throwable t){
        cat.error("Horb Request Server Thread killed "+ t);
    }
    finally{
    	
        // free resources
	server.msg("close connection");
        close();
    } 
    }

    /**
     * Returns the IOCI's result, which run ignores.
     */
    protected boolean recvConnectServer() throws IOException{
        return ioci.recvConnectServer();
    }


    /**
     * Reads a create request, loads the class named by className plus "_Skeleton", and asks that
     * skeleton to build the object with the requested constructor number. If loading fails, the
     * major version mismatches or the object is null, it sends status 1 or 9 and returns without
     * registering anything. On success it registers the skeleton in objectTable under a fresh ID,
     * caches it, and sends status 0, the ID and a contact address.
     */
    protected void createInstance() throws IOException{
		boolean cacheChanged = false;

		NetIOCIInfo objInfo = null;
		try{
	 		objInfo = ioci.recvCreateObject();
		}
		catch(IOException e){
	    	cat.error("recieving object info failed: "+e);
	    	throw e;
		}
		// For example, className "Foo" gives "Foo_Skeleton", which must be loadable and have a
		// public no-argument constructor for newInstance.
		String skeletonClassName = objInfo.className + "_Skeleton";
		if (cat.isDebugEnabled ())
			cat.debug("creating an instance of "+objInfo.className);

		Skeleton skel = null;

		try{
			skel = (Skeleton)(Class.forName(skeletonClassName).newInstance());
		}
		catch(Exception ce){
                	ioci.sendStatus((short)1);
                	ioci.kick();
	    		return;
		}

        // Check if version compatible
        
        if ((objInfo.major_version != 0)&&((server.serverStatus.versionCheck)&&(skel.getMajorVersion() != objInfo.major_version))) {
            cat.error("class major version mismatch: "+skeletonClassName+" = "+skel.getMajorVersion()+
            " but requestor's major = "+objInfo.major_version);
                ioci.sendStatus((short)9);
                ioci.kick();
            return;
        }
		
		// The ID is derived from the skeleton's hash code, not from the object that createObject
		// returns.
		String objID = createObjectID(skel);

		Object object = skel.createObject(objInfo.constructorNo,ioci);
		if(object == null)
		{
			cat.error("instance creation failed - object is null");
			ioci.sendStatus((short)1);
			ioci.kick();
			return;
		}
		// retrieve the contact address of the object
		String contactAddr = HORBServer.getLocalHostAddress()+":"+HORBServer.getProcessID()+":"+object.hashCode();

		// enable the object in the server
		if (cat.isDebugEnabled ())
		    	cat.debug("HORB object "+objID+" has been created");
		try{

                    // Registered under the class name and this server's port, with false as the
                    // last argument.
                    HORBServer.objectTable.put(objInfo.className,objID, skel,serverPort,false);
                    cacheChanged = true;
                    server.serverStatus.lastUsedTime=System.currentTimeMillis();

                    objectIDCache = objID;
                    skeletonCache = skel;
                    ioci.sendStatus((short)0);
		    ioci.sendObjectID(objID);
		    ioci.sendString(contactAddr);
                    ioci.kick();
		}
		catch(Exception e){
	    		cat.error("instance creation failed - "+e.toString());
	    		if(cacheChanged == true){
                		objectIDCache = null;
                		skeletonCache = null;
            		}
	    		return;
		}
		server.msg("Waiting for method call");
    }

    /**
     * Reads a connect request for an existing object ID and finds its skeleton in objectTable,
     * asking the activator once if the entry is missing, stopped or has no skeleton. The object
     * must then be bound to this port (or registered with port 0, or serverPort is -1), carry the
     * requested class name and pass the major version check; any failure sends status 1 or 9. On
     * success the skeleton is cached and status 0 plus a contact address is sent.
     */
    protected void connectToObject() throws IOException{
		boolean cacheChanged = false;

		NetIOCIInfo objInfo = null;
		try{
	 	    objInfo = ioci.recvConnectObject();
		}
		catch(IOException e){
	    		cat.error("recieving object info failed: "+e.getMessage());
	    		throw e;
		}
		try{
		    	if (cat.isDebugEnabled ())
			    cat.debug("connecting to object "+objInfo.objectID);

		    	// look in the server - see if object already exists
		    	Skeleton   skel = null;
		    	ObjectInfo objInfoTmp = HORBServer.objectTable.get(objInfo.objectID);

		        // if not found, try the activator
                        if (((objInfoTmp == null) || (objInfoTmp.os.stop == true) || ((skel = objInfoTmp.getSkeleton())== null))) {
		             
                             // is there an active activator
                             if (activator == null) {
                                 // if failed return connection error...
                                 cat.error("(2) no such object: "+objInfo.objectID);
                                 ioci.sendStatus((short)1);
                                 ioci.kick();
		   	     	 return;
                             }

			     activator.activate(objInfo.objectID);
			     		
                             // look the object up again after activation
		             objInfoTmp = HORBServer.objectTable.get(objInfo.objectID);
				     
                             if ((objInfoTmp == null) || (objInfoTmp.os.stop == true) || ((skel = objInfoTmp.getSkeleton())== null)){
                             	cat.error("(1) no such object: "+objInfo.objectID);
                                ioci.sendStatus((short)1);
                                ioci.kick();
		   	     	 	return;
                             }
                        }
        		// object must be bound to this server's port
                        if ((objInfoTmp.os.port != 0 ) && (objInfoTmp.os.port != serverPort ) && (serverPort != -1)) {
			   cat.error("object "+objInfo.objectID+" is not bound: "+serverPort);
                           ioci.sendStatus((short)1);
                           ioci.kick();
			   return;
			} 
			      	     
                         // check objects className against requested className...
			 if(! objInfoTmp.os.className.equals(objInfo.className)){
            		    cat.error("warning: className mismatch for "+objInfo.objectID);
            		    cat.error("  registered: "+objInfoTmp.os.className+" requested: "+objInfo.className);
                                    ioci.sendStatus((short)1);
                                    ioci.kick();
                                    return;
                         }

                        // check Skeletons majorVersions
                        
                        if ((objInfo.major_version != 0)&&((server.serverStatus.versionCheck)&&(skel.getMajorVersion() != objInfo.major_version))) {
				    cat.error("class major version mismatch: "+objInfoTmp.os.className+"_Skeleton = "+skel.getMajorVersion()+
                            				" but requestor's major = "+objInfo.major_version);
                            ioci.sendStatus((short)9);
                            ioci.kick();
                            return;
                        }

			String contactAddr;

			// Here the hash code comes from the skeleton's current object, matching the form
			// createInstance sends.
			contactAddr = HORBServer.getLocalHostAddress()+":"
				       +HORBServer.getProcessID()+":"
				       +skel.getObject().hashCode();
			if (cat.isDebugEnabled ())
		            	cat.debug("HORB object "+objInfo.objectID+" has been connected");
			
                        cacheChanged = true;
                        objectIDCache = objInfo.objectID;
                        skeletonCache = skel;
                        server.serverStatus.lastUsedTime=System.currentTimeMillis();
                        ioci.sendStatus((short)0);
			ioci.sendString(contactAddr);
                        ioci.kick();

		}
		catch(Exception e){
			cat.error(" Exception: "+e);
	    		if(cacheChanged == true){
				objectIDCache = null;
                		skeletonCache = null;
			}
			return;
		}
		server.msg("Waiting for method call");
    }

    /**
     * Reads a release request and answers status 0; neither objectTable nor the connection's cache
     * is changed.
     */
    protected void closeObject() throws IOException,Throwable{
		NetIOCIInfo objInfo = ioci.recvReleaseObject();
                ioci.sendStatus((short)0);
                ioci.kick();
		if (cat.isDebugEnabled ())
	    	    server.msg("HORB object "+objInfo.objectID+" has been disconnected.");
    }

    /**
     * Reads the call header, finds the skeleton in the cache or in objectTable (activating on a
     * miss, as connectToObject does) and lets the skeleton's dispatch read the arguments and send
     * the reply. A header with a null object ID or a negative class or method number returns
     * without dispatching.
     */
    protected void methodCall() throws IOException, Throwable{
    //
    // Method Call
    //
        MethodInfo callInfo = null;
        Skeleton skeleton = null;

        callInfo = ioci.acceptMethod();
        if ((callInfo.objectID == null) || (callInfo.classNo < 0) || (callInfo.methodNo < 0)) 
	    return;
		
       	if (cat.isDebugEnabled ()) {
            StringBuffer buf = new StringBuffer("objectID= ");
            buf.append(callInfo.objectID);
            buf.append(" classNo= ");
            buf.append(callInfo.classNo);
            buf.append(" methodNo= ");
            buf.append(callInfo.methodNo);
            cat.debug(buf.toString());
        }
        // A hit on the one-entry cache skips the table lookup; any other ID replaces the cache
        // once its lookup succeeds.
        if (callInfo.objectID.equals(objectIDCache))
       		skeleton = skeletonCache;
        else {
                 ObjectInfo objInfoTmp = HORBServer.objectTable.get(callInfo.objectID);
                 if ((objInfoTmp == null) || (objInfoTmp.os.stop == true) || ((skeleton = objInfoTmp.getSkeleton()) == null)) {

                              // is there an active activator
                              if (activator == null) {
		   	      	 	cat.error("(4) no such object: "+callInfo.objectID);
                                        // the call's arguments are unread: end the connection
                                        throw new IOException("no such object: "+callInfo.objectID);
                              }

                              // look the object up again after activation
                              activator.activate(callInfo.objectID);
                              objInfoTmp = HORBServer.objectTable.get(callInfo.objectID);

                              // still not found: log and end the connection
                              if ((objInfoTmp == null) || (objInfoTmp.os.stop == true) ||((skeleton = objInfoTmp.getSkeleton()) == null)) {
		   	     	 	cat.error("(3) no such object: "+callInfo.objectID);
                                        throw new IOException("no such object: "+callInfo.objectID);
                              }
                 }
                 skeletonCache = skeleton;
                 objectIDCache = callInfo.objectID;
	}
	// The header has already been consumed by acceptMethod, so dispatch continues reading the
	// arguments from the same ioci.
	skeleton.dispatch(ioci, callInfo.classNo, callInfo.methodNo);
    }

    /**
     * Sets the activator for every RequestServer at once; passing null turns activation off.
     */
    static public void activation(IActivator activator){
	RequestServer.activator = activator;
    }
	
    /**
     * Releases the IOCI and runs the cached skeleton's objectReleasedHook at most once, since both
     * fields are nulled and later calls find nothing. Errors from release are swallowed, but the
     * finally block still clears ioci and runs the hook.
     */
    public void close(){
	try {
	    if(ioci != null){
	 	ioci.release();
	 	ioci = null;
	    }
	}
        catch(NullPointerException e) {
            return;
        }
        catch(Exception e) {
            return;
        }
        finally {
	        ioci = null;
            	if(skeletonCache != null){
                    skeletonCache.objectReleasedHook();
                    skeletonCache = null;
                }
        }
    }	

    public HORBServer getServer(){
	return server;
    }

    /**
     * For code -21267 it reads one short and replies with -21267, 5 and status 8; any other code
     * is ignored, and run then reads the next message type from wherever the stream stands.
     */
    private void unknownRequest(short code) throws IOException{
       
                        // answer a probe request with an error status
                        if(code == -21267){
		
                            ioci.recvShort();
                            ioci.sendShort((short)-21267);
                            ioci.sendShort((short)5);
                            ioci.sendStatus((short)8);
                            ioci.kick();
                            return;
                        }
    }

    // create a String type objectID.
    //

    private static int threadCount;

    /**
     * Builds "H" followed by obj.hashCode() plus an offset starting at 13, raising the offset
     * until objectTable has no such key. For example, hash 100 gives "H113", or "H114" if "H113"
     * is taken; the int sum wraps for hash codes near Integer.MAX_VALUE.
     */
    public static String createObjectID(Object obj){
	String objectId = "";
	// try successive offsets to the hash code until the ID is unused

	int offset = 13;
	String objectPrefix = "H";

	do{
	    objectId = objectPrefix + (obj.hashCode()+offset);
	    offset++;
	
	} while(HORBServer.objectTable.containsKey(objectId));
	return objectId;
    }
}
