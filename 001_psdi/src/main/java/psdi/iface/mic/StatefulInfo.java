package psdi.iface.mic;

/**
 * The status, and its memo, that an inbound record asks for, kept until the record is saved.
 */
public class StatefulInfo
{
	private final String status;
	private final String memo;

	/**
	 * Either value may be null; both are kept exactly as given.
	 */
	public StatefulInfo(String status, String memo)
	{
		this.status = status;
		this.memo = memo;
	}

	public String getStatus()
	{
		return status;
	}

	public String getMemo()
	{
		return memo;
	}
}
