package psdi.iface.mos;

import psdi.mbo.Mbo;

/**
 * What an automation script of an object structure is given: the script, its launch point, the
 * record, and the decisions the script takes about the record (process it, skip it, skip the
 * whole transaction, or take it as complete).
 */
public class OSScriptContext
{
	protected String scriptName;
	protected String launchPointName;
	protected Mbo mbo;
	private boolean process = false;
	private boolean skipMbo = false;
	private boolean skipTxn = false;
	private boolean complete = false;
	/** The object of the structure the record belongs to. */
	private MosDetailInfo mosDetailInfo;

	public OSScriptContext(String scriptName, String launchPointName, Mbo mbo)
	{
		this.scriptName = scriptName;
		this.launchPointName = launchPointName;
		this.mbo = mbo;
	}

	public Mbo getMbo()
	{
		return mbo;
	}

	public void setMosDetailInfo(MosDetailInfo mosDetailInfo)
	{
		this.mosDetailInfo = mosDetailInfo;
	}

	public MosDetailInfo getMosDetailInfo()
	{
		return mosDetailInfo;
	}

	/** The script asks for the record to be processed as usual. */
	public void process()
	{
		process = true;
	}

	/** The script asks for the record to be skipped. */
	public void skipMbo()
	{
		skipMbo = true;
	}

	/** The script asks for the whole transaction to be skipped. */
	public void skipTxn()
	{
		skipTxn = true;
	}

	/** The script has applied the record itself. */
	public void complete()
	{
		complete = true;
	}

	public boolean isProcess()
	{
		return process;
	}

	public boolean isSkipMbo()
	{
		return skipMbo;
	}

	public boolean isSkipTxn()
	{
		return skipTxn;
	}

	public boolean isComplete()
	{
		return complete;
	}
}
