/*
 * Checks that a meter fits into its set without clashing with another meter. meterUniqueToSet
 * scans for a matching metername and either quietly drops the new meter or throws an error keyed
 * to the owner's type. meterSequenceUniqueToSet scans for a matching sequence number and either
 * asks the user how to proceed, adds a warning, or clears the sequence, depending on the owner's
 * flags and on whether the session is interactive. Both methods walk the set by index until getMbo
 * returns null, so they see every member loaded in the set.
 */
package psdi.app.meter;

import java.rmi.RemoteException;

import psdi.app.asset.Asset;
import psdi.app.location.LocOper;
import psdi.app.location.Location;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * <p>
 * Title: MeterService
 * </p>
 */
public class MeterService extends AppService implements MeterServiceRemote
{
	public MeterService() throws RemoteException
	{
	}

	public MeterService(MXServer mxServer) throws RemoteException
	{
		super(mxServer);
	}

	/**
    * Test if the passed in Meter MBO can be added to its parent's set without breaking the
    * set Uniqueness condition on the metername attribute.
    *
    * @param thisMbo The passed MeterRemote.
    */
	public void meterUniqueToSet(Mbo thisMbo) throws MXException, RemoteException
	{
		// When the deployed meter's flag is set, a duplicate name removes this meter instead of
		// raising an error.
		boolean supressUniquenessErrorFlag = false;
		if (thisMbo instanceof DeployedMeter)
		{
			supressUniquenessErrorFlag = ((DeployedMeter) thisMbo).getSupressUniquenessErrorFlag();
		}

		String newAddition = thisMbo.getString("metername");
		int mboNum = 0;
		MboSetRemote meterRelatedSet = null;
		MboRemote meterRelatedMbo = null;
		MboRemote owner = thisMbo.getOwner();
		boolean itemChangeCausingMeterGroupChange = false;

		// An existing asset or location whose itemnum and groupname have both changed gets its
		// meters rebuilt, so the check must run against the owner's meters fetched by key and site
		// rather than against this meter's own set.
		if ((owner != null) && (!owner.toBeAdded())
				&& ((owner instanceof Asset) || (owner instanceof Location) || (owner instanceof LocOper))
				&& (owner.isModified("itemnum")) && (owner.isModified("groupname")))
		{
			itemChangeCausingMeterGroupChange = true;

			String keyAttr = (owner instanceof Asset) ? "assetnum" : "location";
			SqlFormat sqfMtrSet = new SqlFormat(keyAttr + "=:1 and siteid=:2");
			sqfMtrSet.setObject(1, thisMbo.getName(), keyAttr.toUpperCase(), thisMbo.getString(keyAttr));
			sqfMtrSet.setObject(2, "SITE", "SITEID", thisMbo.getString("siteid"));

			// Check against the owner's meters in a set with a temporary name unique to this meter.
			meterRelatedSet = owner.getMboSet("$zmeterSet" + thisMbo.getUniqueIDValue(), thisMbo.getName(), sqfMtrSet
					.format());

			meterRelatedSet.setFlag(MboConstants.DISCARDABLE, true);
		}

		if (meterRelatedSet == null)
		{
			meterRelatedSet = thisMbo.getThisMboSet();
		}

		while ((meterRelatedMbo = (meterRelatedSet.getMbo(mboNum))) != null)
		{
			if (meterRelatedSet.getMbo(mboNum).getString("metername").equals(newAddition))
			{
				// The match is by object identity, so the meter never clashes with itself.
				if (meterRelatedMbo != thisMbo)
				{
					Object[] params =
					{ newAddition };

					if ((owner != null) && ((owner instanceof Asset) || (owner instanceof Location) || (owner instanceof LocOper)))
					{
						if (supressUniquenessErrorFlag)
						{
							if (itemChangeCausingMeterGroupChange)
							{
								// In the item-change case only a meter still to be added is
								// dropped, and it is removed through its own set; otherwise it is
								// removed from the set being scanned.
								if (thisMbo.toBeAdded())
								{
									thisMbo.getThisMboSet().remove();
								}
							}
							else
							{
								meterRelatedSet.remove(thisMbo);
							}
							return;
						}

						// Builds the error key from the owner's simple class name, for example
						// psdi.app.asset.Asset gives "alreadyOnAsset".
						String classWithPath = owner.getClass().getName();
						int begin = classWithPath.lastIndexOf(".") + 1;
						int end = classWithPath.length();
						String classNameNoPath = classWithPath.substring(begin, end);

						String errKey = "alreadyOn" + classNameNoPath;
						String msg = "";
						// Fall back to the asset or location message when no message exists
						// for the owner's class.
						if (MXServer.getMXServer().getMaxMessageCache() != null)
						{
							msg = MXServer.getMXServer().getMessage("meter", errKey,
									thisMbo.getUserInfo().getLocale().toString());
						}
						// A looked-up text containing "[meter:" means no message exists for that
						// key, so the generic asset or location key is used. If the message cache
						// is null, msg stays empty and errKey is thrown as built.
						if (msg.indexOf("[meter:") > -1)
						{
							if (owner.isBasedOn("ASSET"))
							{
								throw new MXApplicationException("meter", "alreadyOnAsset", params);
							}
							throw new MXApplicationException("meter", "alreadyOnLocation", params);
						}
						throw new MXApplicationException("meter", errKey, params);
					}
					if (owner instanceof MeterGroup)
					{
						throw new MXApplicationException("meter", "alreadyingroup", params);
					}
					String objName = thisMbo.getName();
					Object[] paramsOther =
					{ objName };
					throw new MXApplicationException("meter", "meterNotUnique", paramsOther);
				}
			}
			mboNum++;
		}
	}

	/**
    * Test if the passed in thisMbo can be added to its parent's set without breaking the
    * set Uniqueness condition on the sequence attribute.
    *
    * @param thisMbo The passed MeterRemote.
    */
	public void meterSequenceUniqueToSet(Mbo thisMbo) throws MXException, RemoteException
	{

		// Read from the owning asset or location; when true, a clash clears this meter's sequence
		// instead of keeping it.
		boolean clearDupSeqNumsOnMeterGroupChange = false;
		MboRemote assetOrLoc = null;

		if (thisMbo instanceof DeployedMeter)
		{
			assetOrLoc = thisMbo.getOwner();

			if (assetOrLoc != null)
			{
				if (assetOrLoc instanceof Asset)
				{
					clearDupSeqNumsOnMeterGroupChange = ((Asset) assetOrLoc).getClearDupSeqNumsOnMeterGroupChange();
				}
				else if ((assetOrLoc instanceof Location) || (assetOrLoc instanceof LocOper))
				{
					clearDupSeqNumsOnMeterGroupChange = ((Location) assetOrLoc).getClearDupSeqNumsOnMeterGroupChange();
				}
			}
		}

		UserInfo userInfo = thisMbo.getUserInfo();
		MboSet meterGroupAssetOrLoc = (MboSet) thisMbo.getOwner().getThisMboSet();
		// -1 stands for "no sequence". The loop below stops at once when the sequence is null, so
		// -1 is never compared.
		int newAddition = -1;
		if (!thisMbo.isNull("sequence"))
		{
			newAddition = thisMbo.getInt("sequence");
		}

		MboSetRemote meterRelatedSet = thisMbo.getThisMboSet();
		MboRemote meterRelatedMbo = null;

		int mboNum = 0;
		while (true)
		{
			// Re-checked on every pass because resolving a clash can null the sequence, which ends
			// the scan.
			if (thisMbo.isNull("sequence"))
			{
				break;
			}

			meterRelatedMbo = (meterRelatedSet.getMbo(mboNum));

			if (meterRelatedMbo == null)
			{
				break;
			}

			// Incremented before the continue statements below so that skipped members still
			// advance the index.
			mboNum++;

			if (meterRelatedMbo.isNull("sequence"))
			{
				continue;
			}

			if (meterRelatedMbo.getInt("sequence") == newAddition)
			{
				if (!meterRelatedMbo.toBeDeleted())
				{

					if (meterRelatedMbo == thisMbo)
					{
						continue;
					}
					MboRemote owner = thisMbo.getOwner();
					MboRemote ownersOwner = null;
					int userInput;
					Object params[] = new Object[2];

					String errKey = "dupseqnum2";
					String keyvalue = null;

					if ((owner != null)
							&& ((owner instanceof Asset) || (owner instanceof Location) || (owner instanceof LocOper)))
					{
						if (owner instanceof Asset)
						{
							errKey = "dupseqnumAsset2";
							keyvalue = "assetnum";
						}

						if ((owner instanceof Location) || (owner instanceof LocOper))
						{
							errKey = "dupseqnumLocation2";
							keyvalue = "location";
						}
					}

					int x = 0;
					if (newAddition > -1)
					{
						// With sequence 3 on an asset owner, params becomes {"3", assetnum of the
						// clashing meter}. When there is no key attribute, the second slot stays
						// null.
						params[x++] = new Integer(newAddition).toString();
					}
					if (keyvalue != null)
					{
						params[x] = meterRelatedMbo.getString(keyvalue);
					}

					if (clearDupSeqNumsOnMeterGroupChange)
					{
						thisMbo.getMboValue("sequence").setValueNull(11L);
					}

					boolean thisMboIsBeingAddedOnMeterGroupChange = false;
					if (thisMbo instanceof DeployedMeter)
					{
						thisMboIsBeingAddedOnMeterGroupChange = ((DeployedMeter) thisMbo)
								.isCurrentlyBeingAddedOnMeterGroupChange();
					}

					// NULL means no answer has been given yet for this prompt.
					userInput = MXApplicationYesNoCancelException.getUserInput("duplicateMeterSequence", MXServer
							.getMXServer(), userInfo);

					// For a meter added during a group change, or for a non-interactive session,
					// no prompt is raised. The clash becomes a warning on the owner's set, or is
					// ignored when the other meter is itself a new deployed meter.
					if ((userInput == MXApplicationYesNoCancelException.NULL) && (thisMboIsBeingAddedOnMeterGroupChange || !userInfo.isInteractive()))
					{

						if ((meterRelatedMbo instanceof DeployedMeterRemote) && (meterRelatedMbo.toBeAdded()))
						{
							return;
						}

						meterGroupAssetOrLoc.addWarning(new MXApplicationException("meter", errKey, params));
						return;
					}
					else
					{
						switch (userInput)
						{
						case MXApplicationYesNoCancelException.NULL:
						{
							// Throwing here raises the question to the user, and the answer is
							// read back through getUserInput on the next call.
							throw new MXApplicationYesNoCancelException("duplicateMeterSequence", "meter", errKey,
									params, new MXApplicationException("meter", "dupseqnumQuery2"));
						}
						case MXApplicationYesNoCancelException.CANCEL:
						case MXApplicationYesNoCancelException.NO:
						{
							if (clearDupSeqNumsOnMeterGroupChange)
							{
								thisMbo.getMboValue("sequence").setValueNull(11L);
								break; // out of switch
							}
							else
							{
								if (!thisMboIsBeingAddedOnMeterGroupChange)
								{
									throw new MXApplicationException("meter", "dupseqnumResolution2");
								}
								else
								{
									break;
								}
							}
						}
						// Any other answer, such as yes, keeps the duplicate and the scan goes on.
						default:
							break; // break out of switch and continue main loop
						}
					}
				}
			}
		}
	}
}
