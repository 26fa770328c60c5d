package psdi.iface.mos;

/**
 * The codes the outbound rules of an object structure answer for a record: process it, skip the
 * record, skip it and its children, or stop.
 */
public interface MosConstants
{
	/**
	 * The codes are distinct; PROCESS is 0, so a zero answer means the record is processed.
	 */
	public static final int PROCESS = 0;
	public static final int SKIP_RECORD = 1;
	public static final int SKIP_CHILDREN = 2;
	public static final int SKIP = 3;
	public static final int STOP = 4;
}
