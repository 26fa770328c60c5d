package psdi.iface.mic;

import psdi.iface.mos.MosDetailInfo;

/**
 * The object of an object structure whose records an inbound message writes, as handed to the
 * steps that make its set and find its records.
 */
public class MicSetInfo
{
	private final MosDetailInfo mosDetailInfo;

	public MicSetInfo(MosDetailInfo mosDetailInfo)
	{
		// Kept as given; a null detail is not rejected.
		this.mosDetailInfo = mosDetailInfo;
	}

	public MosDetailInfo getMosDetailInfo()
	{
		return mosDetailInfo;
	}
}
