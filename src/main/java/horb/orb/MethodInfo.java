package horb.orb;

/** The object and method a client calls. */
public class MethodInfo {
    public String objectID;
    public short classNo;
    public short methodNo;
}
