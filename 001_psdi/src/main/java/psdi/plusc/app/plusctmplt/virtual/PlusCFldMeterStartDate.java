package psdi.plusc.app.plusctmplt.virtual;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Start date for template meters. It is read-only when the template has no meter records, and it
 * cannot be a future date.
 */
public class PlusCFldMeterStartDate extends MboValueAdapter {
	/**
	 * This constructor can be used when the object is instantiated using
	 * reflection (e.g., from a <code>java object</code>-type class in an MBO
	 * object configuration).
	 */
	public PlusCFldMeterStartDate() {
		super();
	}

	/**
	 * This constructor can be used when the object is instantiated directly
	 * (e.g., <code>new PlusCFldMeterStartDate (mboValue)</code>.
	 */
	public PlusCFldMeterStartDate(MboValue mbv) {
		super(mbv);
	}

	@Override
	/**
	 * Initialize the default value
	 */
	public void initValue() throws MXException, RemoteException {
		super.initValue();
		MboValue mboValue = getMboValue();
		MboRemote mbo = mboValue.getMbo();
		// For default asset data, the template is the direct owner, and the date defaults to now
		// when the template has meters.
		if (mbo.isBasedOn("PLUSCDASSETDATA")) {
			MboRemote template = mbo.getOwner();
			MboSetRemote mboSet = template.getMboSet("meterrecords", "PLUSCTPMETER", "templateid = :templateid");
			if (mboSet == null || mboSet.count() == 0) {
				mboValue.setFlag(MboConstants.READONLY, true);
			} else {
				mboValue.setValue(MXServer.getMXServer().getDate(), MboConstants.NOACCESSCHECK);
			}
			// If getMboSet returned null, the count check above would already have thrown on
			// close.
			mboSet.close();
		} else if (mbo.isBasedOn("PLUSCPREGENASSET")) {
			// For a pregenerated asset, the template is two owners up, and the date becomes
			// required instead of defaulted.
			MboRemote defaultAssetData = mbo.getOwner();
			MboRemote template = defaultAssetData.getOwner();
			MboSetRemote mboSet = template.getMboSet("meterrecords", "PLUSCTPMETER", "templateid = :templateid");
			if (mboSet == null || mboSet.count() == 0) {
				mboValue.setFlag(MboConstants.READONLY, true);
			} else {
				mboValue.setFlag(MboConstants.REQUIRED, true);
			}
			mboSet.close();
		}
	}

	@Override
	/**
	 * Main validate method
	 */
	public void validate() throws MXException, RemoteException {
		super.validate();
		
		Date date = getMboValue().getDate();
		// The comparison uses the local clock, not the server date used for the default.
		java.util.Date today = new java.util.Date();
		
		// Should not be allowed to future date starting meters
		if (date != null && date.after(today)) {
			throw new MXApplicationException("plustasset", "nofuturestartdate");
		}
	}
}
