/*
 * Holds one named process variable that is bound to a device address and mirrors that variable's
 * current value. A control is built from a name and variable string, or from a configuration
 * record. Then init attaches the device and publisher, parses the variable into an address with
 * the device protocol's parser, and takes the value object from the protocol. Writes go through
 * setDataValue, which sends the data to the device, stores it in the held value and, when it
 * differed, publishes the control through the publisher. Only the value, variable, name and rate
 * survive externalization.
 */
package com.prinofen.util.control;

import com.transparentfactory.data.Data;
import com.transparentfactory.data.IData;
import com.transparentfactory.data.IMultiData;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Category;

public class Control implements IControl , Externalizable {

	static Category cat = Category.getInstance(Control.class.getName());
	static String TYPE = "TYPE";
	

	/**
	 * Hash of mName, set only by init and readExternal; hashCode returns it, so it is 0 before
	 * either of them runs.
	 */
	protected transient int mKey;

	protected IData mValue;
	

	protected String mVariable = "";

	protected String mName = "";

	protected String mComment = "";

	protected int mRate = 2;
	protected String	mType = "";

	protected transient IControlPublisher mControlPublisher;

	private transient INetworkEntity mDevice;
	private transient Address	mAddress;
	private transient boolean publishLocally=true; 

	private transient boolean mChanged=false;
	private transient Set mListeners;
    
    private transient boolean	volatil;
    
	/**
	 * Configuration record from the IMultiData constructor. It is passed to the parser in init and
	 * read there for TYPE; it is null for the other constructors.
	 */
	private transient IMultiData mConfParam=null;
	

	/** For Externalizable: readExternal fills the control. */
	public Control() {
	}

	public Control( String aName, String aVariable) {
		mVariable = aVariable;
		mName = aName;

        // Controls built from a name and variable are marked volatile; the configuration
        // constructor marks them not volatile.
        volatil=true;
    }
    
    public Control( String aName, String aVariable, int aRate) {
        mVariable = aVariable;
        mName = aName;
        // The cast keeps only the low byte as a signed value, so a rate of 300 is stored as 44,
        // the same byte that writeExternal writes.
        mRate = (byte)aRate;
        volatil=true;
    }
    
    public Control( IMultiData aParam) {
        mConfParam=aParam;
        mName = aParam.getString( "Symbol");
        mVariable = aParam.getString( "VARIABLE");
        mRate = aParam.getInt( "RATE");
        mComment = aParam.getString( "COMMENT");
        mType=mConfParam.getString(TYPE);
        volatil=false;
    }

/**
 * Must run before the listener methods and firePropertyChange, since it creates the listener set,
 * and before any write, since it sets the device and address. The publisher and device are checked
 * first, then the device protocol. A parser failure is logged and rethrown as a ProtocolException
 * with the same message.
 */
public void init( INetworkEntity device, IControlPublisher aControlPublisher) {
	if( aControlPublisher == null ) {
	   throw new ControlException( "variable aControlPublisher not initialized" ) ;
		}
     mControlPublisher = aControlPublisher;
 
	if( device == null ) {
	   throw new ControlException( "variable device not initialized" ) ;
		}
	mDevice = device;
	IProtocol protocol = mDevice.getProtocol();
	 if( protocol == null ) { throw new ControlException( "Protocol not initialised" ) ; }
	 try {
	 	mAddress = protocol.getParser().parse( mVariable, mConfParam);
	 }
	 catch ( Exception e) {
	 	cat.error("ERROR Device :"+device.getDriverName()+" add:"+mDevice.getAddress());
	 	throw new ProtocolException( e.getMessage());
	 }
	 // The protocol supplies the value object for the parsed address, replacing any value that
	 // readExternal read.
	 mValue = protocol.getIData(mAddress);
	 if (mConfParam!=null)
	 	mValue.setSignedType(DT.isSigned(mConfParam.getString(TYPE)));
	 mKey = mName.hashCode();
	 mListeners = new HashSet();
}

public int hashCode(){
	return mKey;
}
public boolean equals(Object anObject){
        try {   
            Control theOther = (Control) anObject;
            if (mName.equals(theOther.mName)) return true;
        } catch(Exception e) {}
        return false;
}

/**
 * Publishes only when a publisher is set and at least one listener is registered. It still clears
 * the changed flag and the republished mark every time, so isChanged is false after each call.
 */
public void firePropertyChange(){
	if (mControlPublisher!=null && mListeners.size()>0)
		mControlPublisher.publishValue(this);
	mChanged=false;	
	mValue.setRepublished(false);

}
public void setVolatil(boolean volatil){
    this.volatil=volatil;
    
}
public boolean isVolatil(){
    return this.volatil;
}

public String getAddress(){
	return mVariable;
}
public void setAddress(String aAddress){
	 mVariable = aAddress;
}
public String getComment() {
	 return mComment;
}
public void setComment(String aComment) {
	 mComment = aComment;
}
public int getRateId() {
	 return mRate;
}
/**
 * Returns the listener count after adding; the set ignores a listener that is already present.
 */
public int addListener(Object aListener) {
    mListeners.add(aListener);
    return mListeners.size();
 }
/**
 * Returns true when no listener is left, whether or not aListener was registered.
 */
public boolean  removeListener(Object aListener) {
    mListeners.remove(aListener);
    return mListeners.size()==0;
 }
 public int ListenersSize(){
     return mListeners.size();
 }
 
public void setRateId(int aRate) {
	 mRate = aRate;
}
public void setLocalPublication(boolean set){
	publishLocally=set;
}
public boolean  getLocalPublication() {
	return publishLocally;
 }
 
public void setName(String aName){
	 mName = aName;
}
public String getName(){
	 return mName;
}
public INetworkEntity getDevice() {
	 return mDevice;
}
public void setDevice(INetworkEntity aDevice){
	mDevice=aDevice;
}
public Address getParsedAddress() throws ProtocolException{
	return mAddress;
}
public String getStringValue() {
	return getDataValue().getString();
}

/**
 * Creates an empty Data when no value exists yet, such as before init.
 */
public IData getDataValue() {
 	if (mValue==null)
 		mValue= new Data();
 	return mValue;
 }
 
/**
 * Edits a clone of the current value, so the held value changes only through setDataValue and its
 * device write. The cast requires the held value to be a Data.
 */
public synchronized void setStringValue(String aData ) {
	Data	d=(Data)mValue.clone();
	d.setString( aData);
	setDataValue(d);
}

/**
 * Sends aData to the device before storing it, and compares it with the value held before the
 * write. A BAD_SIGNATURE failure is swallowed and stops publication. Any other protocol failure is
 * rethrown with its message and status and leaves the held value unchanged.
 */
public synchronized void setDataValue(IData aData) throws ControlException {

	boolean	different=false;
	if( aData==null ) { throw new ControlException("setDataValue() null argument" ) ; }
	if( aData.getObject()==null) { throw new ControlException( "setDataValue() aData.getObject() == null argument" ) ; }
	if(!mValue.equals(aData))
		different=true;
	if (cat.isDebugEnabled()){
		cat.debug("write data object :  "+mName+" "+getAddress()+" "+aData);
	}
	try {
		write( aData);
	}
	catch (ProtocolException e){
		if (e.getStatus()==ProtocolException.BAD_SIGNATURE){
			different=false;
		}
		else throw new ProtocolException(e.getMessage(),e.getStatus());
	}
	// The new data takes the quality of the current value, so a write never changes the stored
	// quality.
	aData.setQuality(mValue.getQuality());
	mValue.setData(aData);
	if (different) 
		firePropertyChange();

}
public void setChanged(){
	mChanged=true;
}
public boolean isChanged() {
	return mChanged || mValue.isRepublished();
}
public String toString() {
	return "CONTROL : name = "+mName+"; variable = "+mVariable+"; rate = "+mRate+"; comment = "+mComment;
}


private void write( IData aData) throws ControlException {
	mDevice.write( aData, mAddress);
}

public synchronized void readExternal (ObjectInput oi)
	throws IOException
{
	try 
	{
		// Must read in the order writeExternal writes: value, variable, name, then rate byte.
		// Comment and type are not carried. If the value class is not found, reading fails.
		mValue = (IData)oi.readObject();  
	  	mVariable = oi.readUTF();
	  	mName = oi.readUTF();
	  	mRate = oi.readByte();
	  	// The key is rebuilt here because it is transient; the device, address, publisher and
	  	// listeners stay unset until init.
	  	mKey = mName.hashCode();
	} 
	catch (ClassNotFoundException e) {
		throw new IOException( e);
	}
}
public synchronized void writeExternal (ObjectOutput oo)
	throws IOException
{
  oo.writeObject( mValue);  
  oo.writeUTF( mVariable);
  oo.writeUTF( mName);
  oo.writeByte( mRate);
}
}
