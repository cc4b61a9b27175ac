package horb.orb;

/** What a client sends to create, connect to or release an object. */
public class NetIOCIInfo {
    public String className;
    public String objectID;
    public short major_version;
    public short constructorNo;
}
