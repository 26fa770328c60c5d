package psdi.iface.mos;

import psdi.mbo.MboValueInfo;

/**
 * An attribute of an object of an object structure.
 */
public class IfaceColumnInfo {

	private MboValueInfo mboValueInfo;
	private boolean restricted;

	/**
	 * Package-private; MosDetailInfo builds one for each attribute the structure keeps.
	 */
	IfaceColumnInfo(MboValueInfo mboValueInfo, boolean restricted) {
		this.mboValueInfo = mboValueInfo;
		this.restricted = restricted;
	}

	public String getName() {
		// The MboValueInfo must not be null, or this call fails.
		return mboValueInfo.getName();
	}

	public MboValueInfo getMboValueInfo() {
		return mboValueInfo;
	}

	/**
	 * A restricted attribute is not set from inbound data.
	 */
	public boolean isRestricted() {
		return restricted;
	}
}
