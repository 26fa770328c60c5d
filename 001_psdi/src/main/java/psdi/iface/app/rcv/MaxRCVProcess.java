package psdi.iface.app.rcv;

import java.rmi.RemoteException;
import java.util.List;

import psdi.app.inventory.InvUseLineRemote;
import psdi.app.inventory.InvUseServiceRemote;
import psdi.app.inventory.MatRecTransSet;
import psdi.app.inventory.MatRecTransSetRemote;
import psdi.app.item.ItemRemote;
import psdi.app.labor.ServRecTransRemote;
import psdi.app.labor.ServRecTransSet;
import psdi.app.po.POLineRemote;
import psdi.app.po.PORemote;
import psdi.app.po.POServiceRemote;
import psdi.app.po.ShipmentLineRemote;
import psdi.app.po.ShipmentRemote;
import psdi.iface.mic.MicSetIn;
import psdi.iface.mic.StructureObject;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Inbound integration processing for receipts, returns and voids against PO lines and shipments.
 */
public class MaxRCVProcess extends MicSetIn {

	MboRemote receiptMbo;
	/* save receipt mbo that is added during checkBusinessRule */
	MboSetRemote receiptMboSet;
	/* receiptset that the receptmbo is part of */
	boolean isUpdateReceipt = false;
	/* for the case that a receipt is being updated (associated to an INSP record) */
	String extIssueType = null;
	String intIssueType = null;

	public MaxRCVProcess()
			throws MXException, RemoteException {
		super();
	}
	// set when a rotating asset is being returned
	boolean returnOfRotatingAssetFlag = false;

	public int checkBusinessRules()
			throws MXException, RemoteException {
		boolean returnHasReference = true;
		//false if this is a return of asset without reference

		/* typically the ACTION may be missing for integration, but if it is present we only want to do the add */
		if (!(struc.isActionNull() || struc.getAction().equals("Add"))) {
			String[] params = {
					actionInd
			};
			throw new MXApplicationException("iface", "invalidActionInd", params);
		}

		/* For possible void processing */
		extIssueType = struc.getCurrentData("ISSUETYPE");
		// A message with no ISSUETYPE is treated as a plain receipt.
		if (extIssueType == null) {
			extIssueType = "RECEIPT";
			intIssueType = "RECEIPT";
		}
		else {
			// The external issue type is mapped to its internal value, and only the six receipt,
			// return and void kinds listed are accepted.
			intIssueType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("ISSUETYP", extIssueType);
			if (!(intIssueType.equals("RECEIPT")
					|| intIssueType.equals("RETURN")
					|| intIssueType.equals("SHIPRETURN")
					|| intIssueType.equals("VOIDRECEIPT")
					|| intIssueType.equals("VOIDSHIPRECEIPT")
					|| intIssueType.equals("SHIPRECEIPT"))) {
				throw new MXApplicationException("iface", "unsupportedrcpttype");
			}
		}

		/* we can have a return that comes in without a pO revision number but with an "original receipt ref", it's ok*/
		UserInfo userInfo = this.getUserInfo();
		String siteID = struc.getCurrentData("POSITEID");

		// Shipment transactions are keyed by SHIPMENTNUM; all the others need PONUM.
		if (intIssueType.equals("SHIPRECEIPT") || intIssueType.equals("SHIPRETURN") || intIssueType.equals("VOIDSHIPRECEIPT")) {
			/* if shipmentnum is null, throw an exception */
			if (struc.isCurrentDataNull("SHIPMENTNUM")) {
				String[] params = {
						"SHIPMENTNUM"
				};
				throw new MXApplicationException("iface", "missingdatafortxn", params);
			}
		}
		else {
			/* if ponum is null, throw an exception */
			if (struc.isCurrentDataNull("PONUM")) {
				String[] params = {
						"PONUM"
				};
				throw new MXApplicationException("iface", "missingdatafortxn", params);
			}

			/* Void requires either the receipt reference or the
			 * external ref id/ source system id
			 */
			if (intIssueType.equals("VOIDRECEIPT")) {
				// A void needs either RECEIPTREF, or both ORGRCVEXTERNALREFID and SOURCESYSID, so
				// the original receipt can be found.
				if ((struc.isCurrentDataNull("RECEIPTREF")) && ((struc.isCurrentDataNull("ORGRCVEXTERNALREFID")) || (struc.isCurrentDataNull("SOURCESYSID")))) {
					throw new MXApplicationException("iface", "dataNeededForVoidReceipt");
				}
			}
			else if (intIssueType.equals("RETURN")) {
				// A return with neither kind of reference is still allowed, but it is processed as
				// a return without a reference.
				if (struc.isCurrentDataNull("RECEIPTREF") && (struc.isCurrentDataNull("ORGRCVEXTERNALREFID") || struc.isCurrentDataNull("SOURCESYSID")))
					returnHasReference = false;
			}
			else if (intIssueType.equals("RECEIPT")) {
				// A PO receipt must carry both EXTERNALREFID and SOURCESYSID; the first one
				// missing is named in the error.
				if ((struc.isCurrentDataNull("EXTERNALREFID")) || (struc.isCurrentDataNull("SOURCESYSID"))) {
					if (struc.isCurrentDataNull("EXTERNALREFID")) {
						String[] params = {
								"EXTERNALREFID"
						};
						throw new MXApplicationException("iface", "missingdatafortxn", params);
					}
					else if (struc.isCurrentDataNull("SOURCESYSID")) {
						String[] params = {
								"SOURCESYSID"
						};
						throw new MXApplicationException("iface", "missingdatafortxn", params);
					}
				}
			}
		}

		String ownerSysID = null;
		if (!struc.isCurrentDataNull("OWNERSYSID"))
			ownerSysID = struc.getCurrentData("OWNERSYSID");

		boolean toAddOrUpdate = true;
		MboRemote origReceipt = null;

		if (intIssueType.equals("RECEIPT")) {
			/* An inspection record will have status = WINSP in a receipt that is
			 * IMMEDIATE and is going through inspection.
			 * We're looking for an existing receipt that either has WINSP status or
			 * corresponds to the ponum and external reference id. If we find that, we're
			 * updating it. Otherwise, it's a regular receipt processing.
			 */
			if (!struc.isCurrentDataNull("INSPECTED") && struc.getCurrentDataAsBoolean("INSPECTED")) {
				// An inspected message first tries to complete an existing WINSP receipt; when one
				// is found the record is updated instead of added.
				mbo = findWINSPMatRec();
				if (mbo != null) {
					toAddOrUpdate = false;
					((Mbo) mbo).getMboValue("receiptquantity").setFlag(MboConstants.NOSETVALUE, true);
					((Mbo) mbo).getMboValue("externalrefid").setFlag(MboConstants.NOSETVALUE, true);
					((Mbo) mbo).getMboValue("quantity").setFlag(MboConstants.NOSETVALUE, true);
				}
			}
			if (mbo == null) {
				// The WASSET lookup runs only for MaxRcvRotItmMProcess and only when the message
				// is not marked as inspected.
				if (((struc.isCurrentDataNull("INSPECTED")) || (!struc.getCurrentDataAsBoolean("INSPECTED") == true))
						&& (this instanceof MaxRcvRotItmMProcess)) {
					MboRemote validStatusPO = findValidStatusPO();
					List assets = struc.getChildrenData("ASSET");
					StructureObject assetsStructObj = (assets != null && !assets.isEmpty()) ? (StructureObject) assets.get(0) : null;
					String firstAssetNum = (assetsStructObj != null) ? assetsStructObj.getCurrentDataAsString("ASSETNUM") : null;
					// WASSET is added to the excluded statuses only when the first ASSET child
					// carries an ASSETNUM; otherwise only COMP receipts are excluded.
					String wassetStatus = (firstAssetNum != null && !firstAssetNum.isEmpty()) ? ", 'WASSET'" : "";
					//check the inspection required flag
					MboSetRemote mboSet1 = MXServer.getMXServer().getMboSet("POLine", this.getUserInfo());
					SqlFormat sqf1 = new SqlFormat(this.getUserInfo(), "ponum = :1 and siteid = :2 and polinenum = :3 and revisionnum = :4");
					sqf1.setObject(1, "POLINE", "PONUM", struc.getCurrentData("PONUM"));
					sqf1.setObject(2, "POLINE", "SITEID", struc.getCurrentData("POSITEID"));
					sqf1.setObject(3, "POLINE", "POLINENUM", struc.getCurrentData("POLINENUM"));
					// findValidStatusPO throws when no APPR or INPRG PO exists, so validStatusPO
					// is not null here.
					sqf1.setObject(4, "POLINE", "REVISIONNUM", validStatusPO.getString("REVISIONNUM"));
					mboSet1.setWhere(sqf1.format());
					mboSet1.reset();
					MboRemote mbo1 = mboSet1.getMbo(0);
					boolean inspectionRequired = (mbo1 != null) ? mbo1.getInt("INSPECTIONREQUIRED") == 1 : false;
					String statusRestriction = "status ";
					// When the PO line requires inspection, only a WINSP receipt can be matched.
					// Otherwise any receipt that is not complete, or not WASSET when an asset
					// number is given, is matched.
					if (inspectionRequired)
						statusRestriction += "in (select value from synonymdomain where domainid='RECEIPTSTATUS' and MAXVALUE='WINSP')";
					else
						statusRestriction += "not in (select value from synonymdomain where domainid='RECEIPTSTATUS' and MAXVALUE in ('COMP'"
								+ wassetStatus + "))";

					MboSetRemote mboSet = MXServer.getMXServer().getMboSet("MATRECTRANS", this.getUserInfo());
					SqlFormat sqf = new SqlFormat(this.getUserInfo(),
							"ponum = :1 and siteid = :2 and sourcesysid = :3 and externalrefid = :4 and polinenum = :5 and porevisionnum = :6 and "
									+ statusRestriction);
					sqf.setObject(1, "MATRECTRANS", "PONUM", struc.getCurrentData("PONUM"));
					sqf.setObject(2, "MATRECTRANS", "SITEID", struc.getCurrentData("SITEID"));
					sqf.setObject(3, "MATRECTRANS", "SOURCESYSID", struc.getCurrentData("SOURCESYSID"));
					sqf.setObject(4, "MATRECTRANS", "EXTERNALREFID", struc.getCurrentData("EXTERNALREFID"));
					sqf.setObject(5, "MATRECTRANS", "POLINENUM", struc.getCurrentData("POLINENUM"));
					sqf.setObject(6, "MATRECTRANS", "POREVISIONNUM", validStatusPO.getString("REVISIONNUM"));
					mboSet.setWhere(sqf.format());
					mboSet.reset();
					// A matching receipt is updated, not recreated. Without inspection its status
					// is moved to WASSET, and its set is owned by the valid PO.
					if (!mboSet.isEmpty()) {
						mbo = mboSet.getMbo(0);
						if (!inspectionRequired) {
							//set status to WASSET
							String extValue = MXServer.getMXServer().getMaximoDD().getTranslator().toExternalDefaultValue("RECEIPTSTATUS",
									"WASSET", mbo);
							// The external synonym is looked up because status takes the external
							// value of the RECEIPTSTATUS domain.
							mbo.setValue("status", extValue, 38L);
						}
						mboSet.setOwner(validStatusPO);
						isUpdateReceipt = true;
					}
				}

				if (mbo == null) {
					// When the message gives a PO revision it is used as is; otherwise the
					// revision of the APPR or INPRG PO is used.
					if ((!struc.isCurrentDataNull("POREVISIONNUM"))) {
						mbo =
								((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReceipt(
										userInfo,
										null,
										struc.getCurrentData("PONUM"),
										struc.getCurrentDataAsLong("POLINENUM"),
										struc.getCurrentData("POREVISIONNUM"),
										ownerSysID,
										siteID);
					}
					else {
						MboRemote po = findValidStatusPO();
						mbo =
								((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReceipt(
										userInfo,
										null,
										struc.getCurrentData("PONUM"),
										struc.getCurrentDataAsLong("POLINENUM"),
										po.getString("revisionnum"),
										ownerSysID,
										siteID);
					}
				}
			}
		}
		else if (intIssueType.equals("SHIPRECEIPT") || intIssueType.equals("VOIDSHIPRECEIPT")) {
			/* An inspection record will have status = WINSP in a receipt that is
			 * IMMEDIATE and is going through inspection.
			 * We're looking for an existing receipt with WINSP status for the shipment.
			 * If we find that, we're updating it. Otherwise, it's a regular receipt processing.
			 */
			if (!struc.isCurrentDataNull("INSPECTED") && struc.getCurrentDataAsBoolean("INSPECTED")) {
				mbo = findWINSPMatRecINV();
				if (mbo != null)
					toAddOrUpdate = false;
			}
			if (mbo == null)
				mbo =
						((InvUseServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("INVUSE")).createShipmentReceipt(
								userInfo,
								null,
								struc.getCurrentData("SHIPMENTNUM"),
								struc.getCurrentDataAsLong("SHIPMENTLINENUM"),
								ownerSysID,
								struc.getCurrentData("FROMSITEID"));
		}
		else {
			if ((!struc.isCurrentDataNull("POREVISIONNUM"))) {
				if (intIssueType.equals("RETURN")) {
					if (returnHasReference) {
						// For owner system "OA" a missing original receipt is tolerated and turns
						// the return into one without a reference; otherwise findOriginalReceipt
						// throws when no receipt is found.
						if (ownerSysID != null && ownerSysID.equalsIgnoreCase("OA")) {
							origReceipt = findOriginalReceiptforReturn();
							if (origReceipt == null)
								returnHasReference = false;
						}
						else
							origReceipt = findOriginalReceipt();
					}

					/* Case of return of asset which has no original receipt */
					if (this instanceof psdi.iface.app.rcv.MaxRcvRotItmMProcess) {
						List assets = struc.getChildrenData("ASSET");
						if (assets != null) {
							// A rotating-asset return with no referenced receipt falls back to the
							// first unlinked receipt of the PO line; finding one makes it a
							// referenced return.
							if (origReceipt == null) {
								origReceipt = findOriginalReceiptforRotAssetsReturn();
								if (origReceipt != null)
									returnHasReference = true;
							}
							String toBin = struc.getCurrentData("TOBIN");
							String toLot = struc.getCurrentData("TOLOT");
							// TOBIN and TOLOT default to the original receipt's bin and lot when
							// the message omits them.
							if (toBin == null && origReceipt != null) {
								toBin = origReceipt.getString("tobin");
							}
							if (toLot == null && origReceipt != null) {
								toLot = origReceipt.getString("tolot");
							}

							mbo =
									((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
											userInfo,
											null,
											struc.getCurrentData("PONUM"),
											struc.getCurrentDataAsLong("POLINENUM"),
											struc.getCurrentData("POREVISIONNUM"),
											ownerSysID,
											assets,
											siteID,
											returnHasReference,
											origReceipt,
											toBin,
											toLot);
							//now determine if this is a return of rotating asset
							ItemRemote item = (ItemRemote) mbo.getMboSet("ITEM").getMbo(0);
							if (item != null && item.isRotating()) {
								returnOfRotatingAssetFlag = true;
							}
						}
						else
							mbo =
									((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
											userInfo,
											null,
											struc.getCurrentData("PONUM"),
											struc.getCurrentDataAsLong("POLINENUM"),
											struc.getCurrentData("POREVISIONNUM"),
											ownerSysID,
											siteID);

					}
					else {
						mbo =
								((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
										userInfo,
										null,
										struc.getCurrentData("PONUM"),
										struc.getCurrentDataAsLong("POLINENUM"),
										struc.getCurrentData("POREVISIONNUM"),
										ownerSysID,
										siteID);
						setReceiptRef(origReceipt);
					}
				}
				else if (intIssueType.equals("VOIDRECEIPT")) {
					/* Find the original receipt from which the void will be based */
					origReceipt = findOriginalReceipt();
					// findOriginalReceipt throws when no receipt matches, so origReceipt is not
					// null on this path.
					double origReceiptQuantity = origReceipt.getDouble("quantity");
					if (origReceipt.isBasedOn("MATRECTRANS")) {
						//conversion may be null or 0
						if (!origReceipt.isNull("conversion") && origReceipt.getDouble("conversion") != 0)
							origReceiptQuantity = MXMath.divide(origReceiptQuantity, origReceipt.getDouble("conversion"));
					}
					if (origReceipt.isBasedOn("SERVRECTRANS")) {
						// A service void must cancel the original exactly: an original of 10 needs
						// QTYTORECEIVE of -10 in the message, or the void is rejected.
						if (origReceiptQuantity != (struc.getCurrentDataAsDouble("QTYTORECEIVE") * -1))
							throw new MXApplicationException("po", "qtyvoidedmustequalreceipt");
					}
					if (origReceipt.isBasedOn("MATRECTRANS")) {
						// Material voids follow the same rule after the conversion above: the
						// original quantity must equal the negated RECEIPTQUANTITY exactly.
						if (origReceiptQuantity != (struc.getCurrentDataAsDouble("RECEIPTQUANTITY") * -1))
							throw new MXApplicationException("po", "qtyvoidedmustequalreceipt");
					}

					mbo =
							((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
									userInfo,
									null,
									struc.getCurrentData("PONUM"),
									struc.getCurrentDataAsLong("POLINENUM"),
									struc.getCurrentData("POREVISIONNUM"),
									ownerSysID,
									siteID);
					// The created return is relabelled as a void and linked to the receipt it
					// voids.
					mbo.setValue("issuetype", "!VOIDRECEIPT!", 11L);
					if (origReceipt.isBasedOn("SERVRECTRANS")) {
						if (!origReceipt.isNull("servrectransid")) {
							mbo.setValue("receiptref", origReceipt.getLong("servrectransid"), 11L);
						}
					}
					else if (origReceipt.isBasedOn("MATRECTRANS")) {
						if (!origReceipt.isNull("matrectransid")) {
							mbo.setValue("receiptref", origReceipt.getLong("matrectransid"), 11L);
						}
					}

				}
			}
			else // po rev number is null
				{
				if (intIssueType.equals("SHIPRETURN")) {
					mbo =
							((InvUseServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("INVUSE")).createShipmentReturn(
									userInfo,
									null,
									struc.getCurrentData("SHIPMENTNUM"),
									struc.getCurrentDataAsLong("SHIPMENTLINENUM"),
									ownerSysID,
									struc.getCurrentData("FROMSITEID"));
				}
				else if (intIssueType.equals("RETURN")) {
					if (returnHasReference) {
						if (ownerSysID != null && ownerSysID.equalsIgnoreCase("OA")) {
							origReceipt = findOriginalReceiptforReturn();
							if (origReceipt == null)
								returnHasReference = false;
						}
						else
							origReceipt = findOriginalReceipt();
					}

					if (mbo == null) {
						MboRemote po = findValidStatusPO();
						/* Case of return of asset which has no original receipt */
						if (this instanceof psdi.iface.app.rcv.MaxRcvRotItmMProcess) {
							List assets = struc.getChildrenData("ASSET");
							if (assets != null) {
								if (origReceipt == null) {
									origReceipt = findOriginalReceiptforRotAssetsReturn();
									if (origReceipt != null)
										returnHasReference = true;
								}
								String toBin = struc.getCurrentData("TOBIN");
								String toLot = struc.getCurrentData("TOLOT");
								if (toBin == null && origReceipt != null) {
									toBin = origReceipt.getString("tobin");
								}
								if (toLot == null && origReceipt != null) {
									toLot = origReceipt.getString("tolot");
								}
								mbo =
										((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
												userInfo,
												null,
												struc.getCurrentData("PONUM"),
												struc.getCurrentDataAsLong("POLINENUM"),
												po.getString("revisionnum"),
												ownerSysID,
												assets,
												siteID,
												returnHasReference,
												origReceipt,
												toBin,
												toLot);
								//now determine if this is a return of rotating asset
								ItemRemote item = (ItemRemote) mbo.getMboSet("ITEM").getMbo(0);
								if (item != null && item.isRotating()) {
									returnOfRotatingAssetFlag = true;
								}
							}
							else
								mbo =
										((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
												userInfo,
												null,
												struc.getCurrentData("PONUM"),
												struc.getCurrentDataAsLong("POLINENUM"),
												po.getString("revisionnum"),
												ownerSysID,
												siteID);

						}
						else
							//not processing rotating items
							{
							mbo =
									((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
											userInfo,
											null,
											struc.getCurrentData("PONUM"),
											struc.getCurrentDataAsLong("POLINENUM"),
											po.getString("revisionnum"),
											ownerSysID,
											siteID);
							setReceiptRef(origReceipt);
						}
					}
				}

				// These issue-type settings apply only to records created on the branch without a
				// PO revision.
				if (intIssueType.equals("VOIDSHIPRECEIPT"))
					mbo.setValue("issuetype", "!VOIDSHIPRECEIPT!", MboConstants.NOACCESSCHECK);
				else if (intIssueType.equals("SHIPRETURN"))
					mbo.setValue("issuetype", "!SHIPRETURN!", MboConstants.NOACCESSCHECK);
				else if (intIssueType.equals("VOIDRECEIPT")) {
					/* Need to find the original receipt being void... */
					MboRemote po = findValidStatusPO();
					mbo =
							((POServiceRemote) ((AppService) this.getMboServer()).getMXServer().lookup("PO")).createReturn(
									userInfo,
									null,
									struc.getCurrentData("PONUM"),
									struc.getCurrentDataAsLong("POLINENUM"),
									po.getString("revisionnum"),
									ownerSysID,
									siteID);
					mbo.setValue("issuetype", "!VOIDRECEIPT!", 11L);

					// The receipt to void is chosen after the return is created; when none is
					// found, the void keeps no receiptref.
					origReceipt = findOriginalReceiptToVoid();
					if (origReceipt != null && origReceipt.isBasedOn("SERVRECTRANS")) {
						if (!origReceipt.isNull("servrectransid")) {
							mbo.setValue("receiptref", origReceipt.getLong("servrectransid"), 11L);
						}
					}
					else if (origReceipt != null && origReceipt.isBasedOn("MATRECTRANS")) {
						if (!origReceipt.isNull("matrectransid")) {
							mbo.setValue("receiptref", origReceipt.getLong("matrectransid"), 11L);
						}
					}

				}

			}
		}

		//there is now an mbo
		double qty = 0;

		// Saved for createMboSet, which hands this set back so the framework works on the receipt
		// created here.
		receiptMbo = mbo;
		receiptMboSet = mbo.getThisMboSet();

		if (receiptMboSet instanceof MatRecTransSet) {
			// An update of an existing receipt adds the incoming RECEIPTQUANTITY to the stored
			// one. For example, 4 already received plus 3 in the message gives 7, and 7 is written
			// back to the structure.
			if (isUpdateReceipt)
				qty = (mbo.getDouble("receiptquantity") + struc.getCurrentDataAsDouble("RECEIPTQUANTITY"));
			else
				qty = struc.getCurrentDataAsDouble("RECEIPTQUANTITY");
			// Receipts are always sent on with a positive quantity; a message carrying -5 becomes
			// 5.
			if (intIssueType.equals("RECEIPT") || intIssueType.equals("SHIPRECEIPT")) {
				struc.setCurrentData("RECEIPTQUANTITY", Math.abs(qty));
			}
			else if (
					intIssueType.equals("RETURN")
							|| intIssueType.equals("SHIPRETURN")
							|| intIssueType.equals("VOIDRECEIPT")
							|| intIssueType.equals("VOIDSHIPRECEIPT")) {
				// Returns and voids must carry a negative quantity, so a positive 5 becomes -5. A
				// value that is already negative or zero passes through unchanged.
				if (qty > 0)
					struc.setCurrentData("RECEIPTQUANTITY", (qty * -1));
			}

			this.processTable = "MATRECTRANS";

			/* if this is a new receipt mbo, we know that it inherited the issuetype
			 * if it was set to anything but RECEIPT then something is wrong
			 */
			if (receiptMbo.toBeAdded()) {
				String actualIssueType = receiptMbo.getString("issuetype");
				String tempInternal = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("ISSUETYP", actualIssueType);
				// A new receipt inherits its issuetype from the created record. For a plain
				// RECEIPT or SHIPRECEIPT, or for any return or void, it is left alone; otherwise
				// the structure's external issue type is written over it.
				if (!tempInternal.equals("RECEIPT")
						&& !intIssueType.equals("RETURN")
						&& !intIssueType.equals("SHIPRETURN")
						&& !intIssueType.equals("VOIDRECEIPT")
						&& !intIssueType.equals("VOIDSHIPRECEIPT")
						&& !tempInternal.equals("SHIPRECEIPT")) {
					receiptMbo.setValue("issuetype", extIssueType, 11L);

					receiptMbo.setFieldFlag("rotassetnum", MboConstants.REQUIRED, false);
				}
			}

		}
		else if (receiptMboSet instanceof ServRecTransSet) {
			// Service returns and voids are made negative the same way as material ones.
			qty = struc.getCurrentDataAsDouble("QTYTORECEIVE");
			if ((intIssueType.equals("RETURN")
					|| intIssueType.equals("SHIPRETURN")
					|| intIssueType.equals("VOIDRECEIPT")
					|| intIssueType.equals("VOIDSHIPRECEIPT"))
					&& qty > 0)
				struc.setCurrentData("QTYTORECEIVE", (qty * -1));
			/* a cost-only return gets a negative line cost */
			else if (intIssueType.equals("RETURN") && qty == 0 && struc.getCurrentDataAsDouble("CURRENCYLINECOST") > 0)
				struc.setCurrentData("CURRENCYLINECOST", (struc.getCurrentDataAsDouble("CURRENCYLINECOST") * -1));

			this.processTable = "SERVRECTRANS";

		}
		else {
			INTEGRATIONLOGGER.debug("this.processTable:" + this.processTable);
		}

		// Return code 5 means add and 6 means update of the existing WINSP receipt.
		if (toAddOrUpdate)
			return 5;
		else
			return 6;
	}

	public int checkBusinessRules(MboSetRemote mboSet, String tableName)
			throws MXException, RemoteException {
		super.checkBusinessRules(mboSet, tableName);

		return 1;
	}

	public void setAdditionalData(MboSetRemote mboSet, String tableName)
			throws MXException, RemoteException {
		/* ITEMSETID is cleared when the structure has no itemnum and the record has no itemnum */
		if (struc.isCurrentDataNull("ITEMNUM") && !struc.isCurrentDataNull("ITEMSETID") && (mbo.isNull("itemnum"))) {
			mbo.setFieldFlag("ITEMSETID", MboConstants.NOSETVALUE, false);
			mbo.setValueNull("ITEMSETID", 38L);
		}

		// Returns and shipment returns skip quantity and approval handling; only the cost override
		// below applies to them.
		if (!(intIssueType.equals("RETURN") || intIssueType.equals("SHIPRETURN"))) {

			double qty = 0;
			INTEGRATIONLOGGER.debug("Entering setAdditionalData()");

			//receiptMboSet was set during checkBusinessRule
			if (receiptMboSet instanceof MatRecTransSet) {
				qty = struc.getCurrentDataAsDouble("RECEIPTQUANTITY");
			}
			else if (receiptMboSet instanceof ServRecTransSet) {
				qty = struc.getCurrentDataAsDouble("QTYTORECEIVE");
				// A zero-quantity service receipt skips qtytoreceive validation so cost-only
				// receipts can pass.
				if (qty == 0)
					((Mbo) mbo).getMboValue("qtytoreceive").setToBeValidated(false);
			}

			InvUseLineRemote invuseLineMbo = null;
			POLineRemote poLineMbo = (POLineRemote) mbo.getMboSet("POLINE").getMbo(0);
			if (receiptMboSet instanceof MatRecTransSet) {
				invuseLineMbo = (InvUseLineRemote) mbo.getMboSet("INVUSELINE").getMbo(0);
			}

			// The branch without inspection applies when the PO line (outside shipment receipts)
			// or the inventory-use line does not require inspection.
			if ((poLineMbo != null && (!poLineMbo.isInspectionRequired()) && (!intIssueType.equals("SHIPRECEIPT")))
					|| (invuseLineMbo != null && (!invuseLineMbo.isInspectionRequired()))) {

				if (struc.isInCurrentData("REJECTQTY")) {
					mbo.setValue("rejectqtydisplay", struc.getCurrentDataAsDouble("REJECTQTY"), 38L);
				}

				//when updating a receipt, add to the existing quantity
				if (receiptMboSet instanceof MatRecTransSet && isUpdateReceipt && poLineMbo != null) {
					// The incoming order-unit quantity is scaled by the PO line conversion and
					// added to the stored quantity. With 3 received, a conversion of 12 and 10
					// already stored, the new quantity is 46.
					mbo.setValue(
							"quantity",
							mbo.getDouble("quantity") + (qty * poLineMbo.getDouble("conversion")),
							MboConstants.NOACCESSCHECK);
				}
				else if (receiptMboSet instanceof MatRecTransSet && isUpdateReceipt && invuseLineMbo != null) {
					mbo.setValue(
							"quantity",
							mbo.getDouble("quantity") + (qty * invuseLineMbo.getDouble("conversion")),
							MboConstants.NOACCESSCHECK);
				}

			}
			else if (!struc.isCurrentDataNull("INSPECTED") && struc.getCurrentDataAsBoolean("INSPECTED")) {

				// verification that accepted + rejected = received
				if (qty != (struc.getCurrentDataAsDouble("ACCEPTEDQTY") + struc.getCurrentDataAsDouble("REJECTQTY"))) {
					String[] params = {
							struc.getCurrentData("RECEIPTQUANTITY"),
							struc.getCurrentData("ACCEPTEDQTY"),
							struc.getCurrentData("REJECTQTY")
					};
					throw new MXApplicationException("iface", "rcptqtymustmatch", params);
				}

				// On an existing receipt, accepted plus rejected may not exceed the quantity
				// already marked as inspected.
				if (!mbo.toBeAdded()
						&& mbo.getDouble("inspectedqtydsply") < struc.getCurrentDataAsDouble("ACCEPTEDQTY")
								+ struc.getCurrentDataAsDouble("REJECTQTY")) {
					String[] params = {
							mbo.getString("polinenum")
					};
					throw new MXApplicationException("inventory", "AcceptQtyPlusRejectQtyGreaterInspQty", params);
				}

				INTEGRATIONLOGGER.debug("Doing approval of receipt");

				// set the acceptedQuantity and rejectQty fields
				if (struc.isInCurrentData("ACCEPTEDQTY")) {
					mbo.setValue("acceptedqty", struc.getCurrentDataAsDouble("ACCEPTEDQTY"), 38L);
				}

				if (struc.isInCurrentData("REJECTQTY"))
					mbo.setValue("rejectqtydisplay", struc.getCurrentDataAsDouble("REJECTQTY"), 38L);

				if (receiptMboSet instanceof MatRecTransSet) {
					//set the quantity
					if (poLineMbo != null) {
						if (isUpdateReceipt) {
							mbo.setValue("quantity", mbo.getDouble("quantity") + (qty * poLineMbo.getDouble("conversion")), 11L);
						}
						else {
							mbo.setValue("quantity", (qty * poLineMbo.getDouble("conversion")), MboConstants.NOACCESSCHECK);
						}
					}
					else {
						if (isUpdateReceipt) {
							mbo.setValue(
									"quantity",
									mbo.getDouble("quantity") + (qty * invuseLineMbo.getDouble("conversion")),
									11L);
						}
						else {
							mbo.setValue("quantity", (qty * invuseLineMbo.getDouble("conversion")), MboConstants.NOACCESSCHECK);
						}
					}

					/* Approve the receipts with the structure's STATUSDATE, or the current date if it is missing.
					 * An updated receipt of a rotating item is not approved again.
					 */
					if (!(this instanceof MaxRcvRotItmMProcess) || !isUpdateReceipt) {
						if (struc.isInCurrentData("STATUSDATE") && !struc.isCurrentDataNull("STATUSDATE")) {
							((MatRecTransSetRemote) receiptMboSet).approveReceipts(struc.getCurrentDataAsDate("STATUSDATE"));
						}
						else {
							((MatRecTransSetRemote) receiptMboSet).approveReceipts(MXServer.getMXServer().getDate());
						}
					}
					//if the structure's externalrefid differs from the receipt's, copy it to the added receipts
					if (struc.isInCurrentData("externalrefid")
							&& !struc.isCurrentDataNull("externalrefid")
							&& !(struc.getCurrentDataAsString("externalrefid").equalsIgnoreCase(mbo.getString("externalrefid")))) {
						// Only receipts still pending insert take the structure's externalrefid
						// and, if present, its sourcesysid; stored receipts keep their own values.
						for (int i = 0; i < receiptMboSet.count(); i++) {
							MboRemote addedReceipt = receiptMboSet.getMbo(i);
							if (addedReceipt.toBeAdded()) {
								addedReceipt.setValue("externalrefid", struc.getCurrentDataAsString("externalrefid"));
								if (struc.isInCurrentData("sourcesysid") && !struc.isCurrentDataNull("sourcesysid"))
									addedReceipt.setValue("sourcesysid", struc.getCurrentDataAsString("sourcesysid"));
							}
						}
					}

				}
				else if (receiptMboSet instanceof ServRecTransSet) {
					//set the quantity
					if (qty != 0)
						mbo.setValue("quantity", (qty * poLineMbo.getDouble("conversion")), MboConstants.NOACCESSCHECK);
					else if (poLineMbo.isInspectionRequired())
						mbo.setValue("currencylinecost", struc.getCurrentDataAsDouble("ACCEPTEDCOST"), 38L);
					// The receipt is approved with the structure's STATUSDATE, or the current date
					// if it is missing.
					if (struc.isInCurrentData("STATUSDATE") && !struc.isCurrentDataNull("STATUSDATE"))
						((ServRecTransRemote) mbo).approve(struc.getCurrentDataAsDate("STATUSDATE"), false);
					else
						((ServRecTransRemote) mbo).approve(MXServer.getMXServer().getDate(), false);
				}
			}
		}

		// When EXT_RCV_COST is true, the structure's unit and line costs override the computed
		// ones for every issue type.
		if (!struc.isCurrentDataNull("EXT_RCV_COST")) {
			if (struc.getCurrentDataAsBoolean("EXT_RCV_COST")) {
				mbo.setValue("CURRENCYUNITCOST", struc.getCurrentDataAsDouble("CURRENCYUNITCOST"), 38L);
				mbo.setValue("CURRENCYLINECOST", struc.getCurrentDataAsDouble("CURRENCYLINECOST"), 38L);
			}
		}
		INTEGRATIONLOGGER.debug("Leaving setAdditionalData()");
	}

	public MboSetRemote createMboSet(boolean primaryMbo, MboRemote parentMbo, MosDetailInfo micInfo, String processTable)
			throws MXException, RemoteException {

		INTEGRATIONLOGGER.debug("Entering createMbo()");

		// receiptset is assigned to the new receiving mbo , so just return it
		return receiptMboSet;
	}

	/**
	* This method determines if there's an inspection record with status
	* WINSP that should be processed against a structure referencing the
	* same PO line.
	* @return MboRemote - null if record not found
	*/

	public MboRemote findWINSPMatRec()
			throws MXException, RemoteException {
		if (struc.isCurrentDataNull("INSPECTED") || !struc.getCurrentDataAsBoolean("INSPECTED"))
			return null;

		UserInfo userInfo = this.getUserInfo();
		String siteid = struc.getCurrentData("POSITEID");
		String ponum = struc.getCurrentData("PONUM");
		int porefnum = struc.getCurrentDataAsInt("POREVISIONNUM");
		// -1 from getCurrentDataAsInt is treated as no revision given; the active PO's revision is
		// used instead.
		if (porefnum == -1)
			porefnum = getRevisionNumber();
		long polinenum = struc.getCurrentDataAsLong("POLINENUM");

		String status = "";
		SqlFormat sqf = null;

		/* find the PO */
		sqf = new SqlFormat(userInfo, "ponum = :1 and siteid=:2 and revisionnum=:3");
		sqf.setObject(1, "PO", "ponum", ponum);
		sqf.setObject(2, "PO", "siteid", siteid);
		sqf.setInt(3, porefnum);

		MboSetRemote poMboSet = getMboServer().getMboSet("PO", userInfo);
		poMboSet.setWhere(sqf.format());
		poMboSet.reset();
		PORemote poMbo = (PORemote) poMboSet.getMbo(0);

		sqf = new SqlFormat(userInfo, "ponum = :1 and polinenum=:2 and siteid=:3 and revisionnum=:4");
		sqf.setObject(1, "PO", "ponum", ponum);
		sqf.setLong(2, polinenum);
		sqf.setObject(3, "PO", "siteid", siteid);
		sqf.setInt(4, porefnum);

		// The PO line is read through the PO so that receipts are fetched from the same PO object.
		MboSetRemote poLineSet = poMbo.getMboSet("$_getMboSetPOLine", "POLINE", sqf.format());
		poLineSet.reset();
		POLineRemote poLineMbo = (POLineRemote) poLineSet.getMbo(0);

		if (poLineMbo == null) {
			return null;
		}

		boolean isServiceType = poLineMbo.isServiceType();
		MboSetRemote receiptSet;
		if (isServiceType)
			receiptSet = poMbo.getMboSet("SERVRECTRANS");
		else
			receiptSet = poMbo.getMboSet("PARENTMATRECTRANS");

		/* The receipt can be specified by either using receiptref or the external reference id
		 * and source system id. If receiptref is part of the structure, the others are ignored
		 */
		SqlFormat sqf2 = null;
		String objectName = isServiceType ? "SERVRECTRANS" : "MATRECTRANS";
		String attrName = isServiceType ? "servrectransid" : "matrectransid";
		// RECEIPTREF takes precedence; with neither key the whole receipt relationship of the PO
		// is scanned.
		if (!struc.isCurrentDataNull("RECEIPTREF")) {
			sqf2 = new SqlFormat(this.getUserInfo(), attrName + " = :1");
			sqf2.setObject(1, objectName, "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
		}
		else if (!struc.isCurrentDataNull("ORGRCVEXTERNALREFID") && !struc.isCurrentDataNull("SOURCESYSID")) {
			sqf2 = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
			sqf2.setObject(1, objectName, "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
			sqf2.setObject(2, objectName, "sourcesysid", struc.getCurrentData("SOURCESYSID"));
		}

		if (sqf2 != null)
			receiptSet.setWhere(sqf2.format());
		for (int i = 0; i < receiptSet.count(); i++) {

			MboRemote receipt = null;
			receipt = receiptSet.getMbo(i);
			if (receipt == null)
				break;
			String extStatus = receipt.getString("status");
			status = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("RECEIPTSTATUS", extStatus);

			// for a line to be processed we must have a matching polinenum and matching status
			boolean polineMatched = false;
			// Only a receipt on the same PO line and in WINSP status is returned.
			if (receipt.isNull("polinenum") == false
					&& receipt.getString("polinenum").equals(poLineMbo.getString("polinenum"))) {
				polineMatched = true;
			}
			if ((polineMatched == true) && status.equalsIgnoreCase("WINSP")) {
				return receipt;
			}

		}// for

		return null;
	}

	/**
	* This method determines if there's an inspection record with status
	* WINSP that should be processed against a structure referencing the
	* same shipmentnum and shipmentlinenum
	* @return MboRemote -  null if record not found
	*/

	public MboRemote findWINSPMatRecINV()
			throws MXException, RemoteException {
		if ((struc.isCurrentDataNull("INSPECTED")) || !struc.getCurrentDataAsBoolean("INSPECTED")) {
			return null;
		}
		String shipmentnum = struc.getCurrentData("SHIPMENTNUM");
		String fromsite = struc.getCurrentData("FROMSITEID");
		String shipLineFromStruc = struc.getCurrentData("SHIPMENTLINENUM");
		String status = "";
		SqlFormat sqf = null;
		sqf = new SqlFormat(userInfo, "shipmentnum = :1 and fromsiteid=:2");
		sqf.setObject(1, "SHIPMENT", "SHIPMENTNUM", shipmentnum);
		sqf.setObject(2, "SHIPMENT", "FROMSITEID", fromsite);

		MboSetRemote shipmentMboSet = getMboServer().getMboSet("SHIPMENT", userInfo);
		shipmentMboSet.setWhere(sqf.format());
		shipmentMboSet.reset();
		ShipmentRemote shipmentMbo = (ShipmentRemote) shipmentMboSet.getMbo(0);
		if (shipmentMbo != null) {
			MboSetRemote shipmentLineSet = shipmentMbo.getMboSet("SHIPMENTLINE");
			shipmentLineSet.reset();
			if (!shipmentLineSet.isEmpty()) {
				int i = 0;
				ShipmentLineRemote shipmentLineMbo = (ShipmentLineRemote) shipmentLineSet.getMbo(i);
				// Receipts hang off the shipment, not the line, so every line pass scans the same
				// receipt set. An empty SHIPMENTLINENUM matches any WINSP receipt.
				while (shipmentLineMbo != null) {

					MboSetRemote receiptSet = shipmentMbo.getMboSet("PARENTMATRECTRANS");
					for (int x = 0; x < receiptSet.count(); x++) {
						MboRemote receipt = receiptSet.getMbo(x);
						if (receipt == null)
							break;
						String extStatus = receipt.getString("status");
						status = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("RECEIPTSTATUS", extStatus);
						if (status.equalsIgnoreCase("WINSP")) {
							if (shipLineFromStruc == null || shipLineFromStruc.equals("")) {
								return receipt;
							}
							else if (
									receipt.isNull("shipmentlinenum") == false
											&& receipt.getString("shipmentlinenum").equals(shipLineFromStruc)) {
								return receipt;
							}
						}

					}
					i++;
					shipmentLineMbo = (ShipmentLineRemote) shipmentLineSet.getMbo(i);

				} //while

			}
		}

		return null;
	}

	public int getRevisionNumber()
			throws MXException, RemoteException {

		PORemote activePO = (PORemote) this.findValidStatusPO();
		return activePO.getInt("REVISIONNUM");

	}

	/**
	 * The structure will not necessarily contain the revisionnum information. We need to check the 
	 * POSTATUS for a PO that is in INPRG or APPR status, and which has the same POnum and POSITEID
	 * as the structure.  
	 * @return MboRemote - null if the structure has no PONUM
	 * @exception MXException if no such PO is found
	 * @exception RemoteException
	 */
	public MboRemote findValidStatusPO()
			throws MXException, RemoteException {
		if (struc.isCurrentDataNull("PONUM")) {
			return null;
		}

		MboSetRemote mboSet = MXServer.getMXServer().getMboSet("PO", this.getUserInfo());
		SqlFormat sqf = new SqlFormat(
				this.getUserInfo(),
				"ponum = :1 and siteid = :2 and status in (select value from synonymdomain where domainid='POSTATUS' and maxvalue in ('APPR','INPRG'))");
		sqf.setObject(1, "PO", "PONUM", struc.getCurrentData("PONUM"));
		sqf.setObject(2, "PO", "SITEID", struc.getCurrentData("POSITEID"));
		mboSet.setWhere(sqf.format());
		mboSet.reset();
		if (mboSet.getMbo(0) == null)
			throw new MXApplicationException("system", "historyrecord");

		primaryMboSet = mboSet;
		return mboSet.getMbo(0);
	} //findValidStatusPO

	/**
	 * 
	 * Locate the original receipt from which a return or void receipt is based
	 * @return MboRemote - null if there is no PO; throws if the receipt is not found
	 */
	public MboRemote findOriginalReceipt()
			throws MXException, RemoteException {
		SqlFormat sqf = null;
		boolean isService = false;
		MboRemote po = null;
		// Returns may also be made against a closed PO; voids and other types need APPR or INPRG.
		if (intIssueType.equals("RETURN"))
			po = findValidStatusPOForReturn();
		else
			po = findValidStatusPO();
		if (po == null)
			return null;

		SqlFormat sqf1 = new SqlFormat(userInfo, "ponum = :1 and polinenum=:2 and siteid=:3 and revisionnum=:4");
		sqf1.setObject(1, "PO", "ponum", po.getString("PONUM"));
		sqf1.setLong(2, struc.getCurrentDataAsLong("POLINENUM"));
		sqf1.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf1.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote poLineSet = po.getMboSet("$_getMboSetPOLine1", "POLINE", sqf1.format());
		poLineSet.reset();
		POLineRemote poLineMbo = (POLineRemote) poLineSet.getMbo(0);

		/* There may be no need to check for poLineMbo not being null. We will always be referencing an original receipt against the same PO we have a valid status on */
		if (poLineMbo != null && poLineMbo.isServiceType())
			isService = true;
		if (!struc.isCurrentDataNull("RECEIPTREF")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "servrectransid = :1");
				sqf.setObject(1, "SERVRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "matrectransid = :1");
				sqf.setObject(1, "MATRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
		}
		else if (!struc.isCurrentDataNull("ORGRCVEXTERNALREFID") && !struc.isCurrentDataNull("SOURCESYSID")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "SERVRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "SERVRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "MATRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "MATRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
		}

		MboSetRemote mboSet = null;
		if (isService)
			mboSet = getMboServer().getMboSet("SERVRECTRANS", userInfo);
		else
			mboSet = getMboServer().getMboSet("MATRECTRANS", userInfo);

		// With neither RECEIPTREF nor external reference, sqf is still null here.
		mboSet.setWhere(sqf.format());
		mboSet.reset();
		if (mboSet.isEmpty()) {
			throw new MXApplicationException("iface", "originalReceiptNotFound");
		}
		else
			return mboSet.getMbo(0);
	} // findOriginalReceipt

	/**
	 * Locate the original receipt from which a return is based
	 * @return MboRemote - null for not found
	 */
	public MboRemote findOriginalReceiptforReturn()
			throws MXException, RemoteException {
		SqlFormat sqf = null;
		boolean isService = false;
		MboRemote po = null;
		po = findValidStatusPOForReturn();
		if (po == null)
			return null;

		SqlFormat sqf1 = new SqlFormat(userInfo, "ponum = :1 and polinenum=:2 and siteid=:3 and revisionnum=:4");
		sqf1.setObject(1, "PO", "ponum", po.getString("PONUM"));
		sqf1.setLong(2, struc.getCurrentDataAsLong("POLINENUM"));
		sqf1.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf1.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote poLineSet = po.getMboSet("$_getMboSetPOLine1", "POLINE", sqf1.format());
		poLineSet.reset();
		POLineRemote poLineMbo = (POLineRemote) poLineSet.getMbo(0);

		/* There may be no need to check for poLineMbo not being null. We will always be referencing an original receipt against the same PO we have a valid status on */
		if (poLineMbo != null && poLineMbo.isServiceType())
			isService = true;
		if (!struc.isCurrentDataNull("RECEIPTREF")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "servrectransid = :1");
				sqf.setObject(1, "SERVRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "matrectransid = :1");
				sqf.setObject(1, "MATRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
		}
		else if (!struc.isCurrentDataNull("ORGRCVEXTERNALREFID") && !struc.isCurrentDataNull("SOURCESYSID")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "SERVRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "SERVRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "MATRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "MATRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
		}

		MboSetRemote mboSet = null;
		if (isService)
			mboSet = getMboServer().getMboSet("SERVRECTRANS", userInfo);
		else
			mboSet = getMboServer().getMboSet("MATRECTRANS", userInfo);

		mboSet.setWhere(sqf.format());
		mboSet.reset();
		// Returns null instead of throwing when no receipt matches, so callers can treat the
		// return as unreferenced.
		return mboSet.getMbo(0);
	} // findOriginalReceipt for return

	/**
	 * Locate the original receipt that a void receipt without a PO revision number voids;
	 * a receipt that has not been voided yet is preferred
	 * @return MboRemote - null for not found
	 */
	public MboRemote findOriginalReceiptToVoid()
			throws MXException, RemoteException {
		SqlFormat sqf = null;
		boolean isService = false;
		MboRemote po = findValidStatusPO();
		if (po == null)
			return null;

		SqlFormat sqf1 = new SqlFormat(userInfo, "ponum = :1 and polinenum=:2 and siteid=:3 and revisionnum=:4");
		sqf1.setObject(1, "PO", "ponum", po.getString("PONUM"));
		sqf1.setLong(2, struc.getCurrentDataAsLong("POLINENUM"));
		sqf1.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf1.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote poLineSet = po.getMboSet("$_getMboSetPOLine1", "POLINE", sqf1.format());
		poLineSet.reset();
		POLineRemote poLineMbo = (POLineRemote) poLineSet.getMbo(0);

		/* There may be no need to check for poLineMbo not being null. We will always be referencing an original receipt against the same PO we have a valid status on */
		if (poLineMbo != null && poLineMbo.isServiceType())
			isService = true;

		// The candidates are top-level receipts on this PO line: no belongsto, not a return
		// (receiptref is null) and not TRANSFER.
		SqlFormat sqf2 =
				new SqlFormat(
						userInfo,
						"ponum = :1 and polinenum=:2 and positeid=:3 and porevisionnum=:4 "
								+ "and belongsto is null and receiptref is null "
								+ "and status not in (select value from synonymdomain where "
								+ "domainid='RECEIPTSTATUS' and maxvalue='TRANSFER')");
		sqf2.setObject(1, "PO", "ponum", po.getString("PONUM"));
		sqf2.setLong(2, struc.getCurrentDataAsLong("POLINENUM"));
		sqf2.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf2.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote recTransSet = null;
		if (isService)
			recTransSet = getMboServer().getMboSet("SERVRECTRANS", userInfo);
		else
			recTransSet = getMboServer().getMboSet("MATRECTRANS", userInfo);

		recTransSet.setWhere(sqf2.format());
		recTransSet.reset();

		/* If there is exactly one such receipt, use it as the receiptref */
		if (recTransSet.getMbo(0) != null && recTransSet.getMbo(1) == null) {
			if (isService)
				struc.setCurrentData("RECEIPTREF", recTransSet.getMbo(0).getLong("servrectransid"));
			else
				struc.setCurrentData("RECEIPTREF", recTransSet.getMbo(0).getLong("matrectransid"));
		}

		if (!struc.isCurrentDataNull("RECEIPTREF")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "servrectransid = :1");
				sqf.setObject(1, "SERVRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "matrectransid = :1");
				sqf.setObject(1, "MATRECTRANS", "RECEIPTREF", struc.getCurrentData("RECEIPTREF"));
			}
		}
		else if (!struc.isCurrentDataNull("ORGRCVEXTERNALREFID") && !struc.isCurrentDataNull("SOURCESYSID")) {
			if (isService) {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "SERVRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "SERVRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
			else {
				sqf = new SqlFormat(this.getUserInfo(), "externalrefid = :1 and sourcesysid = :2");
				sqf.setObject(1, "MATRECTRANS", "externalrefid", struc.getCurrentData("ORGRCVEXTERNALREFID"));
				sqf.setObject(2, "MATRECTRANS", "sourcesysid", struc.getCurrentData("SOURCESYSID"));
			}
		}
		MboSetRemote mboSet = null;
		if (isService)
			mboSet = getMboServer().getMboSet("SERVRECTRANS", userInfo);
		else
			mboSet = getMboServer().getMboSet("MATRECTRANS", userInfo);

		mboSet.setWhere(sqf.format());
		mboSet.reset();

		int index = 0;
		MboRemote recMbo = mboSet.getMbo(index);
		// Walks the candidate receipts in set order and returns the first one with no VOIDRECEIPTS
		// rows, so a receipt that was already voided is passed over while an unvoided one exists.
		while (recMbo != null) {
			//if the receipt has no void receipts yet, it is ok to void it
			MboSetRemote voidRecSet = recMbo.getMboSet("VOIDRECEIPTS");
			MboRemote voidRec = voidRecSet.getMbo(0);
			if (voidRec == null) {
				return recMbo;
			}
			index++;
			recMbo = mboSet.getMbo(index);
		}
		//only if there are no record which is valid to void

		return mboSet.getMbo(0);
	} // findOriginalReceiptToVoid

	public int presetMboRules()
			throws MXException, RemoteException {

		if (returnOfRotatingAssetFlag)
			return 7;
		return super.presetMboRules();
	} // presetMboRules

	/**
	 * Locate the original receipt of the PO line for a return of rotating assets
	 * @return MboRemote - null for not found
	 */
	public MboRemote findOriginalReceiptforRotAssetsReturn()
			throws MXException, RemoteException {
		SqlFormat sqf = null;
		boolean isService = false;
		MboRemote po = findValidStatusPO();
		if (po == null)
			return null;

		SqlFormat sqf1 = new SqlFormat(userInfo, "ponum = :1 and polinenum=:2 and siteid=:3 and revisionnum=:4");
		sqf1.setObject(1, "PO", "ponum", po.getString("PONUM"));
		sqf1.setLong(2, struc.getCurrentDataAsLong("POLINENUM"));
		sqf1.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf1.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote poLineSet = po.getMboSet("$_getMboSetPOLine1", "POLINE", sqf1.format());
		poLineSet.reset();
		POLineRemote poLineMbo = (POLineRemote) poLineSet.getMbo(0);

		/* There may be no need to check for poLineMbo not being null. We will always be referencing an original receipt against the same PO we have a valid status on */
		if (poLineMbo != null && poLineMbo.isServiceType())
			isService = true;

		// Same candidate filter as the void lookup; the first match in set order is returned.
		String sql =
				"ponum = :1 and polinenum=:2 and siteid=:3 and porevisionnum=:4 "
						+ "and belongsto is null and receiptref is null "
						+ "and status not in (select value from synonymdomain where "
						+ "domainid='RECEIPTSTATUS' and maxvalue='TRANSFER')";

		SqlFormat sqf2 = new SqlFormat(userInfo, sql);

		sqf2.setObject(1, "PO", "ponum", po.getString("PONUM"));
		// The PO line number is read from the matched line, so poLineMbo must exist on this path.
		sqf2.setLong(2, poLineMbo.getLong("POLINENUM"));
		sqf2.setObject(3, "PO", "siteid", struc.getCurrentData("POSITEID"));
		sqf2.setInt(4, po.getInt("REVISIONNUM"));

		MboSetRemote mboSet = null;
		if (isService)
			mboSet = getMboServer().getMboSet("SERVRECTRANS", userInfo);
		else
			mboSet = getMboServer().getMboSet("MATRECTRANS", userInfo);

		mboSet.setWhere(sqf2.format());
		mboSet.reset();
		return mboSet.getMbo(0);

	} // findOriginalReceiptforRotAssetsReturn

	/**
	 * Sets the receiptref of the current mbo from the original receipt, if there is one
	 */
	public void setReceiptRef(MboRemote origReceipt)
			throws MXException, RemoteException {

		// A missing original receipt leaves receiptref unset.
		if (origReceipt == null)
			return;
		if (origReceipt.isBasedOn("SERVRECTRANS")) {
			if (!origReceipt.isNull("servrectransid")) {
				mbo.setValue("receiptref", origReceipt.getLong("servrectransid"), 11L);
			}
		}
		else if (origReceipt.isBasedOn("MATRECTRANS")) {
			if (!origReceipt.isNull("matrectransid")) {
				mbo.setValue("receiptref", origReceipt.getLong("matrectransid"), 11L);
			}
		}
	}//set receipt ref

	
	  /** The structure will not necessarily contain the revisionnum information.
	   * We need to check the POSTATUS for a PO that is in INPRG, APPR or CLOSE status,
	   * and which has the same POnum and POSITEID
	   * as the structure.
	   * @return MboRemote - null if the structure has no PONUM
	   * @exception MXException if no such PO is found
	   * @exception RemoteException	  */
	  
	  public MboRemote findValidStatusPOForReturn()
	          throws MXException, RemoteException
	  {


	      if (struc.isCurrentDataNull("PONUM")) {
	          return null;
	          }


	      MboSetRemote mboSet =
	          MXServer.getMXServer().getMboSet("PO", this.getUserInfo());
	      SqlFormat sqf = new SqlFormat(this.getUserInfo(),
	                                    "ponum = :1 and siteid = :2 and status in (select value from synonymdomain where domainid='POSTATUS' and maxvalue in ('APPR','INPRG','CLOSE'))");
	      sqf.setObject(1, "PO", "PONUM", struc.getCurrentData("PONUM"));
	      sqf.setObject(2, "PO", "SITEID", struc.getCurrentData("POSITEID"));
	      mboSet.setWhere(sqf.format());
	      mboSet.reset();
	      if (mboSet.getMbo(0) == null) {
	          throw new MXApplicationException("system", "historyrecord");
	          }

	      primaryMboSet = mboSet;
	      return mboSet.getMbo(0);
	  }//findValidStatusPOForReturn


}
