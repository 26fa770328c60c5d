/*
 * Represents one meter's membership in a meter group and, when a new membership is saved with
 * propagation turned on, copies that meter onto the group's assets and locations. init() and
 * setMeterTypeSpecificFlags() decide which averaging and rollover fields are editable or required,
 * based on the linked meter's type and the chosen averaging method. add() works only under a
 * MeterGroupRemote owner and takes the group name and the propagation default from it. save()
 * first runs the JDBC propagation: nonlinear assets, then linear assets when the LINEAR license
 * key is present, then locations. Each step inserts the missing assetmeter or locationmeter rows
 * in batches and commits them before the normal Mbo save. The inner MeterInfo class reads the
 * meter's type, reading type and unit from the meter table for those inserts.
 */
package psdi.app.meter;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import psdi.app.asset.AssetMeterRemote;
import psdi.app.location.LocationMeterRemote;
import psdi.app.measurement.MeasurementServiceRemote;
import psdi.mbo.MaxSequence;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Mbo for one row that links a meter to a meter group; its non-trivial work is field-flag setup
 * and pushing new group members down to assets and locations.
 */
@SuppressWarnings({"unchecked","rawtypes","unused"})
public class MeterInGroup extends Mbo implements MeterInGroupRemote {

	// Owning Mbo, captured by add(); it stays null on any instance where add() has not run.
	MboRemote owner = null;
	// Logger for the debug and info messages written while propagating rows; each message is built
	// only after isDebugEnabled or isInfoEnabled is checked.
	MXLogger meterInGroupLogger = MXLoggerFactory.getLogger("maximo.application.METER");

	// Construction only registers the row with its set; field flags are applied later by init().
	public MeterInGroup(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	// Runs when the Mbo is initialised and applies the field flags. A RemoteException from the
	// flag setup is caught and dropped so init still completes, while an MXException passes
	// through to the caller.
	public void init() throws MXException {
		try {
			setMeterTypeSpecificFlags();
		} catch (RemoteException e) {
		}
	}

	// Works in two passes: the meter's type decides the rollover and averaging-method flags, and
	// the averaging method then decides the static-average and window-size flags. The second pass
	// reuses thatMeter from the first, so the order matters.
	protected void setMeterTypeSpecificFlags() throws MXException, RemoteException {
		Meter thatMeter = null;
		// Only a record that is still being added may change whether it propagates; existing
		// memberships get PropagateMeterGroupMod locked.
		if (!toBeAdded()) {
			setFieldFlag("PropagateMeterGroupMod", READONLY, true);
		}
		// With no meter chosen yet the meter type is unknown, so rollover and the averaging method
		// are left open and optional.
		if (isNull("metername")) {
			setFieldFlag("rollover", READONLY, false);
			setFieldFlag("AvgCalcMethod", READONLY, false);
			setFieldFlag("AvgCalcMethod", REQUIRED, false);
		} else {
			// The METER relationship supplies the linked meter. Only its first row is used, and
			// thatMeter stays null when the set is empty.
			MboSetRemote thatMetersSet = getMboSet("METER");
			if (thatMetersSet.isEmpty() == false) {
				thatMeter = (Meter) thatMetersSet.getMbo(0);
			}
			// Continuous meters need an averaging method and allow rollover. Example: a continuous
			// meter makes AvgCalcMethod required, while any other type, or a meter name with no
			// METER row, falls through to the else branch.
			if ((thatMeter) != null && (thatMeter.isContinuous())) {
				setFieldFlag("AvgCalcMethod", READONLY, false);
				setFieldFlag("AvgCalcMethod", REQUIRED, true);
				setFieldFlag("rollover", READONLY, false);
			} else {
				// For a non-continuous or unresolved meter, the averaging method and rollover are
				// cleared before they are locked, so no stale value is kept behind a read-only
				// field.
				setValueNull("AvgCalcMethod", 11L);
				setValueNull("rollover", 11L);
				setFieldFlag("AvgCalcMethod", READONLY, true);
				setFieldFlag("AvgCalcMethod", REQUIRED, false);
				setFieldFlag("rollover", READONLY, true);
			}
		}
		// The displayed averaging method is mapped to its internal AVERAGEMETHOD value so the
		// checks below compare against ALL and STATIC whatever the external wording. If the method
		// was cleared above, this reads the cleared field.
		String avgCalcMethod = getTranslator().toInternalString("AVERAGEMETHOD", getString("AVGCALCMETHOD"));
		// ALL needs neither a window size nor a static average, so it shares the last branch with
		// the cases that lock both inputs.
		if ((avgCalcMethod != null) && (!avgCalcMethod.equals("ALL"))) {
			// Any method other than ALL or STATIC is treated as window-based: SlidingWindowSize
			// becomes required, and StaticAverage is cleared and locked.
			if (!avgCalcMethod.equals("STATIC")) {
				setFieldFlag("SlidingWindowSize", READONLY, false);
				setFieldFlag("SlidingWindowSize", REQUIRED, true);
				setValueNull("StaticAverage", 11L);
				setFieldFlag("StaticAverage", READONLY, true);
				setFieldFlag("StaticAverage", REQUIRED, false);
			} else {
				// STATIC mirrors the branch above: the fixed StaticAverage is required, and
				// SlidingWindowSize is cleared and locked.
				setFieldFlag("StaticAverage", READONLY, false);
				setFieldFlag("StaticAverage", REQUIRED, true);
				setValueNull("SlidingWindowSize", 11L);
				setFieldFlag("SlidingWindowSize", READONLY, true);
				setFieldFlag("SlidingWindowSize", REQUIRED, false);
			}

		} else if ((toBeAdded()) && (avgCalcMethod == null)
				&& ((thatMeter == null) || (thatMeter.isContinuous()))) {
			// A new record with no method yet, on a continuous or not-yet-chosen meter, leaves
			// both averaging inputs open and optional until a method is picked.
			setFieldFlag("StaticAverage", READONLY, false);
			setFieldFlag("StaticAverage", REQUIRED, false);
			setFieldFlag("SlidingWindowSize", READONLY, false);
			setFieldFlag("SlidingWindowSize", REQUIRED, false);
		} else {
			// Every remaining case clears and locks both averaging inputs. These cases are method
			// ALL, an existing record without a method, and a new record on a non-continuous
			// meter.
			setValueNull("StaticAverage", 11L);
			setValueNull("SlidingWindowSize", 11L);
			setFieldFlag("StaticAverage", READONLY, true);
			setFieldFlag("StaticAverage", REQUIRED, false);
			setFieldFlag("SlidingWindowSize", READONLY, true);
			setFieldFlag("SlidingWindowSize", REQUIRED, false);
		}
	}

	// Creates a new membership, which must belong to a meter group. If the owner is anything else,
	// meterInGroupNoAdd is thrown after super.add() has already run.
	public void add() throws MXException, RemoteException {
		super.add();
		owner = getOwner();
		if ((owner != null) && (owner instanceof MeterGroupRemote)) {
			// Copies the group key and the group's propagatemod default onto the new row;
			// propagatemetergroupmod then decides whether save() pushes this meter to the group's
			// assets and locations.
			setValue("groupname", owner.getString("groupname"), 11L);
			setValue("propagatemetergroupmod", owner.getBoolean("propagatemod"), 11L);

		} else {
			// A missing owner or an owner of another type both end here.
			throw new MXApplicationException("meter", "meterInGroupNoAdd");
		}
	}

	// Mbo-based propagation: for each related asset and operating location, it adds a deployed
	// meter through the Mbo layer and saves it in its own transaction. save() calls the JDBC
	// variant propagateNewAdditionsNoMbos instead.
	private void propagateNewAdditions() throws RemoteException, MXException {
		// Acts only for a new membership with propagation turned on.
		if (getBoolean("PropagateMeterGroupMod") && (toBeAdded())) {
			MboSetRemote assetSet = getMboSet("ASSET");
			// The related sets are only read forward, row by row, so they are flagged DISCARDABLE.
			assetSet.setFlag(DISCARDABLE, true);
			MboRemote asset = null;
			// getMbo(j) returns null past the last row, which ends the loop.
			for (int j = 0; (asset = assetSet.getMbo(j)) != null; j++) {
				// Each asset is fetched again into a fresh ASSET set, limited to the unmoved row
				// with the same assetnum and siteid.
				MboSetRemote assets = getMboServer().getMboSet("ASSET", getUserInfo());
				SqlFormat sqf2 = new SqlFormat(asset, "assetnum = :assetnum and siteid = :siteid and moved=0");
				assets.setWhere(sqf2.format());
				assets.reset();
				MboRemote assetMbo = assets.getMbo(0);
				// A moved asset matches no row in the fresh set and is skipped.
				if (assetMbo == null) {
					continue;
				}
				// load the assetmeter set of the asset to grow
				MboSetRemote assetmtrSetToGrow = assetMbo.getMboSet("ASSETMETER");
				// A new ASSETMETER row is added to the refetched asset and filled from this
				// membership by meterInGroupToDeployedMeter.
				AssetMeterRemote assetMeter = (AssetMeterRemote) assetmtrSetToGrow.add();
				assetMeter.meterInGroupToDeployedMeter(this, true, true);

				// Saving through the set's transaction writes this asset's meter before the next
				// asset is handled.
				assetmtrSetToGrow.getMXTransaction().save();

				// Both sets are reset so that each iteration starts from a fresh query.
				assets.reset();
				assetmtrSetToGrow.reset();
			}

			// Locations follow the same pattern, driven by the LOCOPER relationship.
			MboSetRemote locoperSet = getMboSet("LOCOPER");
			locoperSet.setFlag(DISCARDABLE, true);
			MboRemote locoper = null;
			for (int k = 0; (locoper = locoperSet.getMbo(k)) != null; k++) {

				// Each location is fetched again into a fresh LOCOPER set by location and siteid,
				// and a LOCATIONMETER row is added to it and saved.
				MboSetRemote locOpSet = getMboServer().getMboSet("LOCOPER", getUserInfo());
				SqlFormat sqf = new SqlFormat(locoper, "location = :location and siteid = :siteid");
				locOpSet.setWhere(sqf.format());
				locOpSet.reset();
				MboRemote locOpMbo = locOpSet.getMbo(0);

				// load the locationmeter set of the location to grow
				MboSetRemote locmtrSetToGrow = locOpMbo.getMboSet("LOCATIONMETER");
				LocationMeterRemote locmeter = (LocationMeterRemote) locmtrSetToGrow.add();
				// fill the new locationmeter with the data of this meter in group
				locmeter.meterInGroupToDeployedMeter(this, true, true);
				locmtrSetToGrow.getMXTransaction().save();

				locOpSet.reset();
				locmtrSetToGrow.reset();

			}

		}

	}

	// JDBC propagation used by save(). It handles nonlinear assets first, linear assets only when
	// the server's license keys include LINEAR, and locations last. Each step checks the propagate
	// flag and the new-record state itself, so calling this on an existing row inserts nothing.
	private void propagateNewAdditionsNoMbos() throws RemoteException, MXException {
		propagateNewAdditionsToNonLinearAssets();
		// Without the LINEAR license, linear assets get no meter rows from this group.
		if (MXServer.getMXServer().getLicenseKeys().contains("LINEAR")) {
			propagateNewAdditionsToLinearAssets();
		}
		propagateNewAdditionsToLocations();
	}

	// Inserts an assetmeter row for every asset of the group that is nonlinear, unmoved, in a
	// status that maps to OPERATING or NOT READY, and not already carrying the meter. Each row is
	// built from this membership and the meter's definition. The method uses plain JDBC on the
	// user's connection, batches the inserts and commits them itself.
	private void propagateNewAdditionsToNonLinearAssets() throws RemoteException, MXException {
		if (getBoolean("PropagateMeterGroupMod") && (toBeAdded())) {
			String sqlInsertAssetLocMeter = "";
			PreparedStatement pstmtInsertAssetLocMeter = null;
			ResultSet assetSet = null;
			ResultSet assetMeterCheckSet = null;

			// get meter info
			String meter = getString("metername");
			String metertype = "";
			String avgcalcmethod = "";
			String readingtype = "";
			String measureunitid = "";
			// Connection for the user's connection key. Every exit path hands it back: through the
			// DB manager on the early failures, or through freeDBConnection in the finally block.
			Connection conMeterInfo = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			try {
				// Loads metertype, readingtype and measureunitid from the meter table. A missing
				// meter raises an MXApplicationException, which is logged at debug level and
				// rethrown.
				MeterInfo meterinfo = new MeterInfo(conMeterInfo);
				metertype = meterinfo.getMeterType();
				readingtype = meterinfo.getReadingType();
				measureunitid = meterinfo.getMeasureUnitID();
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				// SQL failures are rethrown as the generic system/sql error carrying the database
				// error code.
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				// Only an MXApplicationException is described as a missing meter; other failures
				// are printed and rethrown without that message.
				if ((ex instanceof MXApplicationException) && (meterInGroupLogger.isDebugEnabled())) {
					meterInGroupLogger.debug("Meter " + meter + " not found. Add " + meter
							+ " to METER table before adding to meter group.", ex);
				}
				ex.printStackTrace();
				throw ex;
			}

			// gather all assets of the meter group and add the meter to any
			// asset not already having it.

			String internalMeterType = "";
			// Selects the group's assets that are not moved, not linear, and whose status is a
			// LOCASSETSTATUS synonym of OPERATING or NOT READY.
			String assetSQL = "select assetnum,siteid,orgid from asset where groupname=:1 and moved=0 and islinear=0 and status in (select value from synonymdomain where domainid='LOCASSETSTATUS' and maxvalue in ('OPERATING','NOT READY'))";
			SqlFormat sqfAssets = new SqlFormat(getUserInfo(), assetSQL);
			// :1 is filled by SqlFormat with the group name, formatted as METERGROUP.GROUPNAME.
			sqfAssets.setObject(1, "METERGROUP", "GROUPNAME", getString("groupname"));
			Statement stmtAssetsHavingThisMeterGroup = null;
			PreparedStatement pstmtCheckForAssetMeter = null;
			// Existence check for the asset, meter and site combination; it is prepared once and
			// rebound for each asset.
			String checkSQL = "select 1 from assetmeter where assetnum=? and metername=? and siteid=?";
			try {
				pstmtCheckForAssetMeter = conMeterInfo.prepareStatement(checkSQL);
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				ex.printStackTrace();
				throw ex;
			}
			try {
				// The asset query and all inserts run on this one connection, so the commit after
				// the loop covers every queued row.
				stmtAssetsHavingThisMeterGroup = conMeterInfo.createStatement();
				assetSet = stmtAssetsHavingThisMeterGroup.executeQuery(sqfAssets.format());
				// Counts queued inserts so the batch can be flushed every 1000 rows.
				int batchCount = 0;
				while (assetSet.next()) {
					String asset = assetSet.getString(1);
					String site = assetSet.getString(2);
					String org = assetSet.getString(3);
					// The internal meter type is translated once, using the first asset's site and
					// org, and reused for all later rows.
					if ((internalMeterType == null) || (internalMeterType.equals(""))) {
						internalMeterType = getTranslator().toInternalString("METERTYPE", metertype, site, org);
					}

					//
					// dont add if it exists in assetmeter table for this asset

					pstmtCheckForAssetMeter.setString(1, asset);
					pstmtCheckForAssetMeter.setString(2, meter);
					pstmtCheckForAssetMeter.setString(3, site);
					// A row in the result means the asset already has this meter, so the asset is
					// skipped before a new key is drawn.
					assetMeterCheckSet = pstmtCheckForAssetMeter.executeQuery();
					try {
						if (assetMeterCheckSet.next()) {
							// asset/meter combo already exists in assetmeter
							// table. Dont add meter again.
							continue;
						}
					} catch (Exception ex) {
						// A failure while reading the check result is logged, and the insert is
						// attempted anyway.
						if (meterInGroupLogger.isInfoEnabled()) {
							meterInGroupLogger.info("ERROR WHILE CHECKING TO SEE IF ASSETMETER EXISTS FOR ASSET - WILL TRY TO ADD: ", ex);
						}
						ex.printStackTrace();
					}

					// insert an assetmeter row for the current asset built
					// from the values of this meter in group.

					Connection con3 = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
					// A new assetmeterid is drawn from the ASSETMETER sequence for each inserted
					// row, and the connection fetched for it is released right afterwards.
					long assetmeterid = MaxSequence.generateKey(con3, "ASSETMETER", "ASSETMETERID");
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
					// Fixed start of the VALUES list. active=1, hasld=0, lifetodate=0 and the four
					// since-counters (=0) are literals. The nine ? markers take assetmeterid,
					// assetnum, changeby, changedate, langcode, metername, orgid, siteid and
					// linearassetmeterid, so the optional markers start at index 10.
					String sqlAssetMeterValues = "1,?,?,?,?,0,?,0,?,?,0,0,0,0,?,?";
					// Maps each optional column to the ? index it was given while the statement
					// was built; the setters below bind only the columns found in this map.
					HashMap binds = new HashMap();

					// build the prepared statement only once, apply as many
					// values as we have.
					String rolldownsource = null;
					// The insert statement is built and prepared for the first asset that needs a
					// row; later assets reuse it.
					if (pstmtInsertAssetLocMeter == null) {
						// Example: if avgcalcmethod and rollover have values and the other six
						// optional values are empty, avgcalcmethod gets ?10, rollover gets ?11,
						// and the other six become literal nulls.
						int bindNum = 10;
						avgcalcmethod = this.getString("avgcalcmethod");
						// A roll-down source default is looked up only for continuous meters. It
						// is the ROLLDOWNSOURCE domain's default for ASSET at the first asset's
						// site and org.
						if (internalMeterType.equals("CONTINUOUS")) {
							rolldownsource = getTranslator().toExternalDefaultValue("ROLLDOWNSOURCE", "ASSET", site,
									org);
						}
						// Each optional value becomes either a ? marker with the next free index
						// or a literal null, so the marker count always matches the bound values.
						if ((avgcalcmethod != null) && (!(avgcalcmethod.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("avgcalcmethod", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if ((rolldownsource != null) && (!(rolldownsource.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("rolldownsource", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if ((readingtype != null) && (!(readingtype.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("readingtype", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						// Rollover, sequence, window size and static average are checked on this
						// record's fields; the unit and reading type come from MeterInfo.
						if (this.isNull("rollover")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("rollover", bindNum);
							bindNum++;
						}
						if (this.isNull("sequence")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("sequence", bindNum);
							bindNum++;
						}
						if ((measureunitid != null) && (!(measureunitid.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("measureunitid", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if (isNull("slidingwindowsize")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("slidingwindowsize", bindNum);
							bindNum++;
						}
						// The static average goes into the assetmeter average column.
						if (isNull("staticaverage")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("staticaverage", bindNum);
							bindNum++;
						}
						// Nineteen literal nulls fill the linear columns, startmeasure through
						// endzoffset, which have no value for a nonlinear asset.
						sqlAssetMeterValues += ",null,null,null,null,null,null,null,null,null,null,null,null,null";
						sqlAssetMeterValues += "" + ",null,null,null,null,null,null";
						// Fixed 43-column list that lines up with the values built above: 16
						// leading values, 8 optional values and 19 nulls.
						sqlInsertAssetLocMeter = "insert into assetmeter(active,assetmeterid,assetnum,changeby,changedate,hasld,langcode,lifetodate,metername,orgid,sinceinstall,sincelastinspect,sincelastoverhaul,sincelastrepair,siteid,linearassetmeterid,avgcalcmethod,rolldownsource,readingtype,rollover,sequence,measureunitid,slidingwindowsize,average,startmeasure,startbasemeasure,endmeasure,endbasemeasure,startmeasureunitid,endmeasureunitid,basemeasureunitid,startoffsetunitid,endoffsetunitid,startyoffsetref,endyoffsetref,startzoffsetref,endzoffsetref, startoffset,startyoffset,startzoffset,endoffset,endyoffset,endzoffset";

						// Extra columns that the owning meter group requires, with their defaults,
						// are appended to both the column list and the values.
						Mbo owningMbo = (Mbo) getOwner(); // should be the
															// metergroup
															// parent.
						if ((owningMbo != null) && (owningMbo.isBasedOn("METERGROUP"))) {
							// The column names and values are appended in the same pass over the
							// entries, so each column stays paired with its own value whatever the
							// table's iteration order.
							Hashtable<String, String> additionalAttrs = ((MeterGroup) owningMbo).getAdditionalRequiredAssetMeterAttrs();
							String userDefinedAndISAttrs = "";
							Set<Map.Entry<String, String>> userDefAndISAttrs = additionalAttrs.entrySet();
							int numOfAdditionalAttrs = userDefAndISAttrs.size();
							int addAttrCount = 0;
							for (Map.Entry<String,String> entry : userDefAndISAttrs) {
								addAttrCount++;
								String attr = entry.getKey();
								String defaultValue = entry.getValue();
								// Default tokens are resolved before formatting: &SYSDATE& becomes
								// the server's current date-time string, and &USERNAME& becomes
								// the current user's name, or an empty string when there is none.
								if (defaultValue.equalsIgnoreCase("&SYSDATE&")) {
									Date dt = MXServer.getMXServer().getDate();
									defaultValue = MXFormat.dateTimeToString(dt);
								} else if (defaultValue.equalsIgnoreCase("&USERNAME&")) {
									defaultValue = getUserInfo().getUserName();
									if (defaultValue == null) {
										defaultValue = "";
									}
								}
								// The first attribute is preceded by a comma, and every attribute
								// except the last is followed by one. Example with attributes A
								// and B: the columns gain ",A,B" and the values gain two formatted
								// literals separated by a comma.
								if (addAttrCount == 1) {
									userDefinedAndISAttrs += "," + attr;
									sqlAssetMeterValues += ",:1";
								}
								if (addAttrCount > 1) {
									userDefinedAndISAttrs += attr.toString();
									sqlAssetMeterValues += ":1";
								}
								if (addAttrCount < numOfAdditionalAttrs) {
									userDefinedAndISAttrs += ",";
									sqlAssetMeterValues += ",";
								}
								// Each pass appends one :1 marker and formats the whole VALUES
								// string, so SqlFormat embeds the default as a literal typed for
								// ASSETMETER.attr before the next marker is added.
								SqlFormat sqf = new SqlFormat(getUserInfo(), sqlAssetMeterValues);
								sqf.setObject(1, "ASSETMETER", attr, defaultValue);
								sqlAssetMeterValues = sqf.format();
							}
							if (addAttrCount > 0) {
								sqlInsertAssetLocMeter += userDefinedAndISAttrs;
							}
						}
						// The column list is closed and paired with the finished VALUES list.
						sqlInsertAssetLocMeter += ")" + " values(" + sqlAssetMeterValues + ")";
						try {
							// Prepared on the same connection used for the reads, so the later
							// commit includes these inserts.
							pstmtInsertAssetLocMeter = conMeterInfo.prepareStatement(sqlInsertAssetLocMeter);
						} catch (Exception ex) {
							if (meterInGroupLogger.isDebugEnabled()) {
								meterInGroupLogger.debug("ERROR WHILE PREPARING INSERT INTO ASSETMETER FOR ASSET/METER/SITE "
												+ asset + "/" + meter + "/" + site, ex);
							}
							// A failure to prepare is logged with the asset, meter and site, then
							// rethrown; the outer handlers and the finally block do the cleanup.
							throw ex;
						}
					}
					// Fixed binds 1 to 9 are set for every row; linearassetmeterid is 0 for
					// nonlinear assets.
					pstmtInsertAssetLocMeter.setLong(1, assetmeterid);
					pstmtInsertAssetLocMeter.setString(2, asset);
					pstmtInsertAssetLocMeter.setString(3, getUserInfo().getUserName());
					// changedate is the server's current date, taken separately for each row.
					pstmtInsertAssetLocMeter.setTimestamp(4, new Timestamp((MXServer.getMXServer().getDate()).getTime()));
					pstmtInsertAssetLocMeter.setString(5, getUserInfo().getLangCode());
					pstmtInsertAssetLocMeter.setString(6, meter);
					pstmtInsertAssetLocMeter.setString(7, org);
					pstmtInsertAssetLocMeter.setString(8, site);
					pstmtInsertAssetLocMeter.setLong(9, 0);
					// Optional values are bound at the index recorded in binds when the statement
					// was built.
					if (binds.containsKey("avgcalcmethod")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("avgcalcmethod")).intValue(), avgcalcmethod);
					}
					if (binds.containsKey("rolldownsource")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("rolldownsource")).intValue(), rolldownsource);
					}
					if (binds.containsKey("readingtype")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("readingtype")).intValue(), readingtype);
					}
					if (binds.containsKey("rollover")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("rollover")).intValue(), getDouble("rollover"));
					}
					if (binds.containsKey("sequence")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("sequence")).intValue(), getInt("sequence"));
					}
					if (binds.containsKey("measureunitid")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("measureunitid")).intValue(), measureunitid);
					}
					if (binds.containsKey("slidingwindowsize")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("slidingwindowsize")).intValue(), getInt("slidingwindowsize"));
					}
					if (binds.containsKey("staticaverage")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("staticaverage")).intValue(), getDouble("staticaverage"));
					}

					// Rows are queued and sent every 1000. Example: 2,500 new rows go out as 1000,
					// then 1000, then 500 in the final executeBatch.
					pstmtInsertAssetLocMeter.addBatch();
					batchCount++;
					if (batchCount % 1000 == 0) {
						pstmtInsertAssetLocMeter.executeBatch();
					}

				}
				// Flushes the remainder. The statement is still null when no asset needed a row,
				// so nothing is executed.
				if (pstmtInsertAssetLocMeter != null) {
					pstmtInsertAssetLocMeter.executeBatch();
				}
				// Commits these inserts before the next propagation step starts.
				conMeterInfo.commit();

			} catch (java.sql.SQLException e) {
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				// Non-SQL failures, including MXException from translation or key generation, are
				// logged at debug level and rethrown unchanged.
				if (meterInGroupLogger.isDebugEnabled()) {
					meterInGroupLogger.debug("ERROR WHILE TRYING TO ADD ASSETMETER TO ASSET.");
				}
				ex.printStackTrace();
				throw ex;
			} finally {
				// Closes the cursors and statements. Close errors are printed and not rethrown,
				// and the connection is released afterwards in every case.
				try {
					if (assetMeterCheckSet != null) {
						assetMeterCheckSet.close();
					}
					if (pstmtCheckForAssetMeter != null) {
						pstmtCheckForAssetMeter.close();
					}
					if (assetSet != null) {
						assetSet.close();
					}
					if (stmtAssetsHavingThisMeterGroup != null) {
						stmtAssetsHavingThisMeterGroup.close();
					}
					if (pstmtInsertAssetLocMeter != null) {
						pstmtInsertAssetLocMeter.close();
						pstmtInsertAssetLocMeter = null;
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
				if (conMeterInfo != null) {
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
				}
			}
		}
	}

	// Linear-asset variant. The flow matches the nonlinear method, but the asset query also
	// returns each asset's measures and its linear reference method's units and offset references,
	// and these are written into the assetmeter row.
	private void propagateNewAdditionsToLinearAssets() throws RemoteException, MXException {
		if (getBoolean("PropagateMeterGroupMod") && (toBeAdded())) {
			String sqlInsertAssetLocMeter = "";
			PreparedStatement pstmtInsertAssetLocMeter = null;
			ResultSet assetSet = null;
			ResultSet assetMeterCheckSet = null;

			// get meter info
			String meter = getString("metername");
			String metertype = "";
			String avgcalcmethod = "";
			String readingtype = "";
			String measureunitid = "";
			// The meter lookup and its error handling are the same as in the nonlinear method.
			Connection conMeterInfo = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			try {
				MeterInfo meterinfo = new MeterInfo(conMeterInfo);
				metertype = meterinfo.getMeterType();
				readingtype = meterinfo.getReadingType();
				measureunitid = meterinfo.getMeasureUnitID();
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				if ((ex instanceof MXApplicationException) && (meterInGroupLogger.isDebugEnabled())) {
					meterInGroupLogger.debug("Meter " + meter + " not found. Add " + meter
							+ " to METER table before adding to meter group.", ex);
				}
				ex.printStackTrace();
				throw ex;
			}
			String internalMeterType = "";
			// Joins each linear, unmoved, active-status asset of the group to its linearrefmethod
			// row; columns 4 to 10 supply the measures and the unit and offset-reference ids.
			String linearAssetSQL = "select a.assetnum,a.siteid,a.orgid,a.startmeasure,a.endmeasure,lrm.measureunitid,lrm.basemeasureunitid,lrm.offsetmeasureunitid,lrm.yoffsetref,lrm.zoffsetref from asset a inner join linearrefmethod lrm on a.lrm=lrm.lrm where a.groupname=:1 and a.moved=0 and a.islinear=1 and status in (select value from synonymdomain where domainid='LOCASSETSTATUS' and maxvalue in ('OPERATING','NOT READY'))";
			SqlFormat sqfAssets = new SqlFormat(getUserInfo(), linearAssetSQL);
			sqfAssets.setObject(1, "METERGROUP", "GROUPNAME", getString("groupname"));
			Statement stmtAssetsHavingThisMeterGroup = null;
			PreparedStatement pstmtCheckForAssetMeter = null;
			String checkSQL = "select 1 from assetmeter where assetnum=? and metername=? and siteid=?";
			try {
				pstmtCheckForAssetMeter = conMeterInfo.prepareStatement(checkSQL);
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				ex.printStackTrace();
				throw ex;
			}
			try {
				stmtAssetsHavingThisMeterGroup = conMeterInfo.createStatement();
				assetSet = stmtAssetsHavingThisMeterGroup.executeQuery(sqfAssets.format());
				int batchCount = 0;
				// bind positions are set up once with the statement and reused for every asset
				HashMap binds = new HashMap();
				// rolldownsource is also kept outside the loop, so the value chosen when the
				// statement is built is bound for every asset.
				String rolldownsource = null;
				while (assetSet.next()) {
					String asset = assetSet.getString(1);
					String site = assetSet.getString(2);
					String org = assetSet.getString(3);
					double startmeasure = assetSet.getDouble(4);
					double endmeasure = assetSet.getDouble(5);
					String lrm_measureunitid = assetSet.getString(6);
					String lrm_basemeasureunitid = assetSet.getString(7);
					String lrm_offsetmeasureunitid = assetSet.getString(8);
					String lrm_yoffsetref = assetSet.getString(9);
					String lrm_zoffsetref = assetSet.getString(10);

					// The base measures default to the asset's own measures and are converted only
					// when the method's unit differs from its base unit.
					double baseStartMeasure = startmeasure;
					double baseEndMeasure = endmeasure;
					if ((lrm_measureunitid != null) && (lrm_basemeasureunitid != null)) {
						if (!(lrm_measureunitid.equals("")) && !(lrm_basemeasureunitid.equals("")) && !(lrm_measureunitid.equals(lrm_basemeasureunitid))) {
							MeasurementServiceRemote invService = (MeasurementServiceRemote) MXServer.getMXServer().lookup("MEASUREMENT");
							// Uses the MEASUREMENT service's factor; a factor that is not positive
							// leaves the base measures unconverted. Example: start 2, end 5 and
							// factor 1000 give base measures 2000 and 5000.
							double conversion = invService.getConversionFactor(getUserInfo(), lrm_measureunitid, lrm_basemeasureunitid);
							if (conversion > 0.0) {
								baseStartMeasure = conversion * startmeasure;
								baseEndMeasure = conversion * endmeasure;
							}
						}
					}
					// Translated once from the first linear asset's site and org; it decides below
					// whether a roll-down source is looked up.
					if ((internalMeterType == null) || (internalMeterType.equals(""))) {
						internalMeterType = getTranslator().toInternalString("METERTYPE", metertype, site, org);
					}

					//
					// dont add if it exists in assetmeter table for this asset

					pstmtCheckForAssetMeter.setString(1, asset);
					pstmtCheckForAssetMeter.setString(2, meter);
					pstmtCheckForAssetMeter.setString(3, site);
					// An existing assetmeter row for this asset, meter and site skips the asset
					// before a key is drawn.
					assetMeterCheckSet = pstmtCheckForAssetMeter.executeQuery();
					try {
						if (assetMeterCheckSet.next()) {
							// asset/meter combo already exists in assetmeter
							// table. Dont add meter again.
							continue;
						}
					} catch (Exception ex) {
						if (meterInGroupLogger.isInfoEnabled()) {
							meterInGroupLogger.info("ERROR WHILE CHECKING TO SEE IF ASSETMETER EXISTS FOR ASSET - WILL TRY TO ADD: ", ex);
						}
						ex.printStackTrace();
					}

					// insert an assetmeter row for the current asset built
					// from the values of this meter in group.

					Connection con3 = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
					// Each inserted row gets its own id from the ASSETMETER sequence.
					long assetmeterid = MaxSequence.generateKey(con3, "ASSETMETER", "ASSETMETERID");
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
					// Same fixed start as the nonlinear insert; here the ninth marker takes the
					// new assetmeterid as linearassetmeterid.
					String sqlAssetMeterValues = "1,?,?,?,?,0,?,0,?,?,0,0,0,0,?,?";
					// build the prepared statement only once, apply as many
					// values as we have.
					if (pstmtInsertAssetLocMeter == null) {
						// Optional markers start at 10, as in the nonlinear insert.
						int bindNum = 10;
						avgcalcmethod = this.getString("avgcalcmethod");
						if (internalMeterType.equals("CONTINUOUS")) {
							rolldownsource = getTranslator().toExternalDefaultValue("ROLLDOWNSOURCE", "ASSET", site,
									org);
						}
						if ((avgcalcmethod != null) && (!(avgcalcmethod.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("avgcalcmethod", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if ((rolldownsource != null) && (!(rolldownsource.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("rolldownsource", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if ((readingtype != null) && (!(readingtype.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("readingtype", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if (this.isNull("rollover")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("rollover", bindNum);
							bindNum++;
						}
						if (this.isNull("sequence")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("sequence", bindNum);
							bindNum++;
						}
						if ((measureunitid != null) && (!(measureunitid.equals("")))) {
							sqlAssetMeterValues += ",?";
							binds.put("measureunitid", bindNum);
							bindNum++;
						} else {
							sqlAssetMeterValues += ",null";
						}
						if (isNull("slidingwindowsize")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("slidingwindowsize", bindNum);
							bindNum++;
						}
						if (isNull("staticaverage")) {
							sqlAssetMeterValues += ",null";
						} else {
							sqlAssetMeterValues += ",?";
							binds.put("staticaverage", bindNum);
							bindNum++;
						}
						// Measure and unit markers are always present for linear assets and follow
						// whatever optional markers were assigned. With no optional values,
						// startmeasure is ?10 and endzoffsetref is ?22.
						sqlAssetMeterValues += ",?"; // startmeasure
						binds.put("startmeasure", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // startbasemeasure
						binds.put("startbasemeasure", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endmeasure
						binds.put("endmeasure", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endbasemeasure
						binds.put("endbasemeasure", bindNum);
						bindNum++;
						// Unit and offset reference columns are bound for each row; an empty value
						// is set as null.
						sqlAssetMeterValues += ",?"; // startmeasureunitid
						binds.put("startmeasureunitid", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endmeasureunitid
						binds.put("endmeasureunitid", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // basemeasureunitid
						binds.put("basemeasureunitid", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // startoffsetunitid
						binds.put("startoffsetunitid", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endoffsetunitid
						binds.put("endoffsetunitid", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // startyoffsetref
						binds.put("startyoffsetref", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endyoffsetref
						binds.put("endyoffsetref", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // startzoffsetref
						binds.put("startzoffsetref", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",?"; // endzoffsetref
						binds.put("endzoffsetref", bindNum);
						bindNum++;
						sqlAssetMeterValues += ",0,0,0,0,0,0"; // startoffset,startyoffset,startzoffset,
																// endoffset,endyoffset,endzoffset

						sqlInsertAssetLocMeter = "insert into assetmeter(active,assetmeterid,assetnum,changeby,changedate,hasld,langcode,lifetodate,metername,orgid,sinceinstall,sincelastinspect,sincelastoverhaul,sincelastrepair,siteid,linearassetmeterid,avgcalcmethod,rolldownsource,readingtype,rollover,sequence,measureunitid,slidingwindowsize,average,startmeasure,startbasemeasure,endmeasure,endbasemeasure,startmeasureunitid,endmeasureunitid,basemeasureunitid,startoffsetunitid,endoffsetunitid,startyoffsetref,endyoffsetref,startzoffsetref,endzoffsetref, startoffset,startyoffset,startzoffset,endoffset,endyoffset,endzoffset";
						// The owner's extra required assetmeter columns are appended exactly as in
						// the nonlinear method.
						Mbo owningMbo = (Mbo) getOwner(); // should be the
															// metergroup
															// parent.
						if ((owningMbo != null) && (owningMbo.isBasedOn("METERGROUP"))) {
							Hashtable<String, String> additionalAttrs = ((MeterGroup) owningMbo).getAdditionalRequiredAssetMeterAttrs();
							String userDefinedAndISAttrs = "";
							Set<Map.Entry<String, String>> userDefAndISAttrs = additionalAttrs.entrySet();
							int numOfAdditionalAttrs = userDefAndISAttrs.size();
							int addAttrCount = 0;
							for (Map.Entry<String,String> entry : userDefAndISAttrs) {
								addAttrCount++;
								String attr = entry.getKey();
								String defaultValue = entry.getValue();
								if (defaultValue.equalsIgnoreCase("&SYSDATE&")) {
									Date dt = MXServer.getMXServer().getDate();
									defaultValue = MXFormat.dateTimeToString(dt);
								} else if (defaultValue.equalsIgnoreCase("&USERNAME&")) {
									defaultValue = getUserInfo().getUserName();
									if (defaultValue == null) {
										defaultValue = "";
									}
								}
								if (addAttrCount == 1) {
									userDefinedAndISAttrs += "," + attr;
									sqlAssetMeterValues += ",:1";
								}
								if (addAttrCount > 1) {
									userDefinedAndISAttrs += attr.toString();
									sqlAssetMeterValues += ":1";
								}
								if (addAttrCount < numOfAdditionalAttrs) {
									userDefinedAndISAttrs += ",";
									sqlAssetMeterValues += ",";
								}
								SqlFormat sqf = new SqlFormat(getUserInfo(), sqlAssetMeterValues);
								sqf.setObject(1, "ASSETMETER", attr, defaultValue);
								sqlAssetMeterValues = sqf.format();
							}
							if (addAttrCount > 0) {
								sqlInsertAssetLocMeter += userDefinedAndISAttrs;
							}
						}
						// The 43-column list matches 16 leading values, 8 optional values, 13
						// measure and unit markers and 6 zero offsets, plus any extra columns.
						sqlInsertAssetLocMeter += ")" + " values(" + sqlAssetMeterValues + ")";
						try {
							pstmtInsertAssetLocMeter = conMeterInfo.prepareStatement(sqlInsertAssetLocMeter);
						} catch (Exception ex) {
							if (meterInGroupLogger.isDebugEnabled()) {
								meterInGroupLogger.debug("ERROR WHILE PREPARING INSERT INTO ASSETMETER FOR ASSET/METER/SITE "
												+ asset + "/" + meter + "/" + site, ex);
							}
							throw ex;
						}
					}
					pstmtInsertAssetLocMeter.setLong(1, assetmeterid);
					pstmtInsertAssetLocMeter.setString(2, asset);
					pstmtInsertAssetLocMeter.setString(3, getUserInfo().getUserName());
					pstmtInsertAssetLocMeter.setTimestamp(4, new Timestamp((MXServer.getMXServer().getDate()).getTime()));
					pstmtInsertAssetLocMeter.setString(5, getUserInfo().getLangCode());
					pstmtInsertAssetLocMeter.setString(6, meter);
					pstmtInsertAssetLocMeter.setString(7, org);
					pstmtInsertAssetLocMeter.setString(8, site);
					// Links the row to itself by using its own id as linearassetmeterid.
					pstmtInsertAssetLocMeter.setLong(9, assetmeterid);
					if (binds.containsKey("avgcalcmethod")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("avgcalcmethod")).intValue(), avgcalcmethod);
					}
					if (binds.containsKey("rolldownsource")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("rolldownsource")).intValue(), rolldownsource);
					}
					if (binds.containsKey("readingtype")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("readingtype")).intValue(), readingtype);
					}
					if (binds.containsKey("rollover")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("rollover")).intValue(), getDouble("rollover"));
					}
					if (binds.containsKey("sequence")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("sequence")).intValue(), getInt("sequence"));
					}
					if (binds.containsKey("measureunitid")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("measureunitid")).intValue(), measureunitid);
					}
					if (binds.containsKey("slidingwindowsize")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("slidingwindowsize")).intValue(), getInt("slidingwindowsize"));
					}
					if (binds.containsKey("staticaverage")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("staticaverage")).intValue(), getDouble("staticaverage"));
					}
					// The start and end measures are bound together with the base-unit values
					// computed above.
					if (binds.containsKey("startmeasure")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("startmeasure")).intValue(), startmeasure);
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("startbasemeasure")).intValue(), baseStartMeasure);
					}
					if (binds.containsKey("endmeasure")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("endmeasure")).intValue(), endmeasure);
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("endbasemeasure")).intValue(), baseEndMeasure);
					}
					// The start and end unit columns both take the method's measure unit. The
					// start and end offset-unit columns, and each pair of offset-reference
					// columns, likewise share one value.
					if (binds.containsKey("startmeasureunitid")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("startmeasureunitid")).intValue(), lrm_measureunitid);
					}
					if (binds.containsKey("endmeasureunitid")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("endmeasureunitid")).intValue(), lrm_measureunitid);
					}
					if (binds.containsKey("basemeasureunitid")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("basemeasureunitid")).intValue(), lrm_basemeasureunitid);
					}
					if (binds.containsKey("startoffsetunitid")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("startoffsetunitid")).intValue(), lrm_offsetmeasureunitid);
					}
					if (binds.containsKey("endoffsetunitid")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("endoffsetunitid")).intValue(), lrm_offsetmeasureunitid);
					}
					if (binds.containsKey("startyoffsetref")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("startyoffsetref")).intValue(), lrm_yoffsetref);
					}
					if (binds.containsKey("endyoffsetref")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("endyoffsetref")).intValue(), lrm_yoffsetref);
					}
					if (binds.containsKey("startzoffsetref")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("startzoffsetref")).intValue(), lrm_zoffsetref);
					}
					if (binds.containsKey("endzoffsetref")) {
						setStringOrNull(pstmtInsertAssetLocMeter, ((Integer)binds.get("endzoffsetref")).intValue(), lrm_zoffsetref);
					}

					// Batched and flushed every 1000 rows, then flushed and committed after the
					// loop, as in the nonlinear method.
					pstmtInsertAssetLocMeter.addBatch();
					batchCount++;
					if (batchCount % 1000 == 0) {
						pstmtInsertAssetLocMeter.executeBatch();
					}

				}
				if (pstmtInsertAssetLocMeter != null) {
					pstmtInsertAssetLocMeter.executeBatch();
				}
				conMeterInfo.commit();

			} catch (java.sql.SQLException e) {
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if (meterInGroupLogger.isDebugEnabled()) {
					meterInGroupLogger.debug("ERROR WHILE TRYING TO ADD ASSETMETER TO ASSET.");
				}
				ex.printStackTrace();
				throw ex;
			} finally {
				try {
					if (assetMeterCheckSet != null) {
						assetMeterCheckSet.close();
					}
					if (pstmtCheckForAssetMeter != null) {
						pstmtCheckForAssetMeter.close();
					}
					if (assetSet != null) {
						assetSet.close();
					}
					if (stmtAssetsHavingThisMeterGroup != null) {
						stmtAssetsHavingThisMeterGroup.close();
					}
					if (pstmtInsertAssetLocMeter != null) {
						pstmtInsertAssetLocMeter.close();
						pstmtInsertAssetLocMeter = null;
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
				if (conMeterInfo != null) {
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
				}
			}
		}
	}

	// Location variant. It inserts a locationmeter row for every location that has an operating
	// type, an OPERATING or NOT READY status, a locoper row for this group, and no row for the
	// meter yet. It has no rolldownsource or linear columns, and it reads extra defaults from
	// getAdditionalRequiredLocationMeterAttrs.
	private void propagateNewAdditionsToLocations() throws RemoteException, MXException {
		if (getBoolean("PropagateMeterGroupMod") && (toBeAdded())) {
			String sqlInsertAssetLocMeter = "";
			PreparedStatement pstmtInsertAssetLocMeter = null;
			ResultSet locationSet = null;
			ResultSet locationMeterCheckSet = null;

			// get meter info
			String meter = getString("metername");
			String metertype = "";
			String avgcalcmethod = "";
			String readingtype = "";
			String measureunitid = "";
			Connection conMeterInfo = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			try {
				MeterInfo meterinfo = new MeterInfo(conMeterInfo);
				metertype = meterinfo.getMeterType();
				readingtype = meterinfo.getReadingType();
				measureunitid = meterinfo.getMeasureUnitID();
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				if ((ex instanceof MXApplicationException) && (meterInGroupLogger.isDebugEnabled())) {
					meterInGroupLogger.debug("Meter " + meter + " not found. Add " + meter
							+ " to METER table before adding to meter group.", ex);
				}
				ex.printStackTrace();
				throw ex;
			}

			String internalMeterType = "";
			// Type and status are both matched through their synonym domains, and group membership
			// comes from locoper through an exists subquery.
			String locationSQL = "select location,siteid,orgid from locations where type in (select value from synonymdomain where domainid='LOCTYPE' and maxvalue='OPERATING') and status in (select value from synonymdomain where domainid='LOCASSETSTATUS' and maxvalue in ('OPERATING','NOT READY')) and exists (select 1 from locoper where groupname=:1 and locoper.location=locations.location and locoper.siteid=locations.siteid)";
			SqlFormat sqfLocations = new SqlFormat(getUserInfo(), locationSQL);
			// The group name is formatted into :1 as METERGROUP.GROUPNAME.
			sqfLocations.setObject(1, "METERGROUP", "GROUPNAME", getString("groupname"));
			Statement stmtLocationsHavingThisMeterGroup = null;
			PreparedStatement pstmtCheckForLocationsMeter = null;
			// Existence check for the location, meter and site combination, rebound for each
			// location.
			String checkSQL = "select 1 from locationmeter where location=? and metername=? and siteid=?";
			try {
				pstmtCheckForLocationsMeter = conMeterInfo.prepareStatement(checkSQL);
			} catch (java.sql.SQLException e) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if ((conMeterInfo) != null) {
					MXServer.getMXServer().getDBManager().freeConnection(getUserInfo().getConnectionKey());
				}
				ex.printStackTrace();
				throw ex;
			}
			try {
				stmtLocationsHavingThisMeterGroup = conMeterInfo.createStatement();
				// The location query and all inserts run on this connection, so the commit below
				// covers them.
				locationSet = stmtLocationsHavingThisMeterGroup.executeQuery(sqfLocations.format());
				int batchCount = 0;
				while (locationSet.next()) {
					String location = locationSet.getString(1);
					String site = locationSet.getString(2);
					String org = locationSet.getString(3);
					if ((internalMeterType == null) || (internalMeterType.equals(""))) {
						internalMeterType = getTranslator().toInternalString("METERTYPE", metertype, site, org);
					}

					//
					// dont add if it exists in locationmeter table for this location
					pstmtCheckForLocationsMeter.setString(1, location);
					pstmtCheckForLocationsMeter.setString(2, meter);
					pstmtCheckForLocationsMeter.setString(3, site);
					// An existing row skips the location; a failure while reading the result is
					// logged, and the insert is then attempted.
					locationMeterCheckSet = pstmtCheckForLocationsMeter.executeQuery();
					try {
						if (locationMeterCheckSet.next()) {
							// location/meter combo already exists in locationmeter
							// table. Dont add meter again.

							continue;
						}
					} catch (Exception ex) {
						if (meterInGroupLogger.isInfoEnabled()) {
							meterInGroupLogger.info("ERROR WHILE CHECKING TO SEE IF LOCATIONMETER EXISTS FOR LOCATION - WILL TRY TO ADD: ", ex);
						}
						ex.printStackTrace();
					}

					// insert a locationmeter row for the current location built
					// from the values of this meter in group.

					Connection con3 = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
					// A new locationmeterid is drawn from the LOCATIONMETER sequence for each
					// inserted row.
					long locationmeterid = MaxSequence.generateKey(con3, "LOCATIONMETER", "LOCATIONMETERID");
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
					// The location VALUES list starts with eight markers (locationmeterid,
					// location, changeby, changedate, langcode, metername, orgid, siteid), so the
					// optional markers start at 9.
					String sqlLocationMeterValues = "1,?,?,?,?,0,?,0,?,?,0,0,0,0,?";
					HashMap binds = new HashMap();
					// build the prepared statement only once, apply as many
					// values as we have.
					if (pstmtInsertAssetLocMeter == null) {
						// Example: with only readingtype and sequence set, readingtype gets ?9 and
						// sequence gets ?10.
						int bindNum = 9;
						avgcalcmethod = this.getString("avgcalcmethod");
						if ((avgcalcmethod != null) && (!(avgcalcmethod.equals("")))) {
							sqlLocationMeterValues += ",?";
							binds.put("avgcalcmethod", bindNum);
							bindNum++;
						} else {
							sqlLocationMeterValues += ",null";
						}
						if ((readingtype != null) && (!(readingtype.equals("")))) {
							sqlLocationMeterValues += ",?";
							binds.put("readingtype", bindNum);
							bindNum++;
						} else {
							sqlLocationMeterValues += ",null";
						}
						if (this.isNull("rollover")) {
							sqlLocationMeterValues += ",null";
						} else {
							sqlLocationMeterValues += ",?";
							binds.put("rollover", bindNum);
							bindNum++;
						}
						if (this.isNull("sequence")) {
							sqlLocationMeterValues += ",null";
						} else {
							sqlLocationMeterValues += ",?";
							binds.put("sequence", bindNum);
							bindNum++;
						}
						if ((measureunitid != null) && (!(measureunitid.equals("")))) {
							sqlLocationMeterValues += ",?";
							binds.put("measureunitid", bindNum);
							bindNum++;
						} else {
							sqlLocationMeterValues += ",null";
						}
						if (isNull("slidingwindowsize")) {
							sqlLocationMeterValues += ",null";
						} else {
							sqlLocationMeterValues += ",?";
							binds.put("slidingwindowsize", bindNum);
							bindNum++;
						}
						if (isNull("staticaverage")) {
							sqlLocationMeterValues += ",null";
						} else {
							sqlLocationMeterValues += ",?";
							binds.put("staticaverage", bindNum);
							bindNum++;
						}
						// 22-column base list: the 15 leading values plus 7 optional values, the
						// last of which stores the static average in average.
						sqlInsertAssetLocMeter = "insert into locationmeter(active,locationmeterid,location,changeby,changedate,hasld,langcode,lifetodate,metername,orgid,sinceinstall,sincelastinspect,sincelastoverhaul,sincelastrepair,siteid,avgcalcmethod,readingtype,rollover,sequence,measureunitid,slidingwindowsize,average";
						Mbo owningMbo = (Mbo) getOwner(); // should be the
															// metergroup
															// parent.
						if ((owningMbo != null) && (owningMbo.isBasedOn("METERGROUP"))) {
							// Extra required locationmeter columns and their defaults come from
							// the owning meter group.
							Hashtable<String, String> additionalAttrs = ((MeterGroup) owningMbo).getAdditionalRequiredLocationMeterAttrs();
							String userDefinedAndISAttrs = "";
							Set<Map.Entry<String, String>> userDefAndISAttrs = additionalAttrs.entrySet();
							int numOfAdditionalAttrs = userDefAndISAttrs.size();
							int addAttrCount = 0;
							for (Map.Entry<String,String> entry : userDefAndISAttrs) {
								addAttrCount++;
								String attr = entry.getKey();
								String defaultValue = entry.getValue();
								if (defaultValue.equalsIgnoreCase("&SYSDATE&")) {
									Date dt = MXServer.getMXServer().getDate();
									defaultValue = MXFormat.dateTimeToString(dt);
								} else if (defaultValue.equalsIgnoreCase("&USERNAME&")) {
									defaultValue = getUserInfo().getUserName();
									if (defaultValue == null) {
										defaultValue = "";
									}
								}
								if (addAttrCount == 1) {
									userDefinedAndISAttrs += "," + attr;
									sqlLocationMeterValues += ",:1";
								}
								if (addAttrCount > 1) {
									userDefinedAndISAttrs += attr.toString();
									sqlLocationMeterValues += ":1";
								}
								if (addAttrCount < numOfAdditionalAttrs) {
									userDefinedAndISAttrs += ",";
									sqlLocationMeterValues += ",";
								}
								// Defaults are formatted against LOCATIONMETER columns, one :1
								// marker at a time, as in the asset methods.
								SqlFormat sqf = new SqlFormat(getUserInfo(), sqlLocationMeterValues);
								sqf.setObject(1, "LOCATIONMETER", attr, defaultValue);
								sqlLocationMeterValues = sqf.format();
							}
							if (addAttrCount > 0) {
								sqlInsertAssetLocMeter += userDefinedAndISAttrs;
							}
						}
						sqlInsertAssetLocMeter += ")" + " values(" + sqlLocationMeterValues + ")";
						try {
							// Prepared once, on the first location that needs a row, and reused
							// for all later locations.
							pstmtInsertAssetLocMeter = conMeterInfo.prepareStatement(sqlInsertAssetLocMeter);
						} catch (Exception ex) {
							if (meterInGroupLogger.isDebugEnabled()) {
								meterInGroupLogger.debug("ERROR WHILE PREPARING INSERT INTO ASSETMETER FOR ASSET/METER/SITE "
												+ location + "/" + meter + "/" + site, ex);
							}
							throw ex;
						}
					}
					// Fixed binds 1 to 8 are set for every row; optional values follow at the
					// indexes held in binds.
					pstmtInsertAssetLocMeter.setLong(1, locationmeterid);
					pstmtInsertAssetLocMeter.setString(2, location);
					pstmtInsertAssetLocMeter.setString(3, getUserInfo().getUserName());
					pstmtInsertAssetLocMeter.setTimestamp(4, new Timestamp((MXServer.getMXServer().getDate()).getTime()));
					pstmtInsertAssetLocMeter.setString(5, getUserInfo().getLangCode());
					pstmtInsertAssetLocMeter.setString(6, meter);
					pstmtInsertAssetLocMeter.setString(7, org);
					pstmtInsertAssetLocMeter.setString(8, site);
					if (binds.containsKey("avgcalcmethod")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("avgcalcmethod")).intValue(), avgcalcmethod);
					}
					if (binds.containsKey("readingtype")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("readingtype")).intValue(), readingtype);
					}
					if (binds.containsKey("rollover")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("rollover")).intValue(), getDouble("rollover"));
					}
					if (binds.containsKey("sequence")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("sequence")).intValue(), getInt("sequence"));
					}
					if (binds.containsKey("measureunitid")) {
						pstmtInsertAssetLocMeter.setString(((Integer)binds.get("measureunitid")).intValue(), measureunitid);
					}
					if (binds.containsKey("slidingwindowsize")) {
						pstmtInsertAssetLocMeter.setInt(((Integer)binds.get("slidingwindowsize")).intValue(), getInt("slidingwindowsize"));
					}
					if (binds.containsKey("staticaverage")) {
						pstmtInsertAssetLocMeter.setDouble(((Integer)binds.get("staticaverage")).intValue(), getDouble("staticaverage"));
					}
					// Queued rows are sent every 1000, and the remainder is flushed before the
					// commit.
					pstmtInsertAssetLocMeter.addBatch();
					batchCount++;
					if (batchCount % 1000 == 0) {
						pstmtInsertAssetLocMeter.executeBatch();
					}

				}
				if (pstmtInsertAssetLocMeter != null) {
					pstmtInsertAssetLocMeter.executeBatch();
				}
				// Commits the locationmeter inserts on this connection.
				conMeterInfo.commit();

			} catch (java.sql.SQLException e) {
				Object[] params = { Integer.valueOf(e.getErrorCode()).toString() };
				e.printStackTrace();
				throw new MXSystemException("system", "sql", params, e);
			} catch (Exception ex) {
				if (meterInGroupLogger.isDebugEnabled()) {
					meterInGroupLogger.debug("ERROR WHILE TRYING TO ADD LOCATIONMETER TO LOCATION.");
				}
				ex.printStackTrace();
				throw ex;
			} finally {
				// Closes the cursors and statements, prints any close errors, and then releases
				// the connection.
				try {
					if (locationMeterCheckSet != null) {
						locationMeterCheckSet.close();
					}
					if (pstmtCheckForLocationsMeter != null) {
						pstmtCheckForLocationsMeter.close();
					}
					if (locationSet != null) {
						locationSet.close();
					}
					if (stmtLocationsHavingThisMeterGroup != null) {
						stmtLocationsHavingThisMeterGroup.close();
					}
					if (pstmtInsertAssetLocMeter != null) {
						pstmtInsertAssetLocMeter.close();
						pstmtInsertAssetLocMeter = null;
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				}
				if (conMeterInfo != null) {
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
				}
			}
		}
	}

	// Excludes groupname when field values are copied, so a copy does not bring the source row's
	// group; add() is where groupname is set from the owning group.
	protected boolean skipCopyField(MboValueInfo mvi) throws RemoteException, MXException {
		if (mvi.getName().equalsIgnoreCase("groupname")) {
			return true;
		} else {
			return false;
		}
	}

	// Propagation runs before super.save(). The propagation methods act only while toBeAdded() is
	// true and the propagate flag is set, and they commit their own inserts.
	public void save() throws RemoteException, MXException {
		propagateNewAdditionsNoMbos();
		super.save();
	}

	// Binds a null or empty string as an SQL NULL of type VARCHAR, so blank units and offset
	// references are stored as nulls rather than empty strings.
	private void setStringOrNull(PreparedStatement pstmt, int index, String value) throws SQLException {
		if ((value == null) || (value.equals(""))) {
			pstmt.setNull(index, Types.VARCHAR);
		} else {
			pstmt.setString(index, value);
		}
	}

	// Reads the meter definition for this record's metername when it is constructed; the getters
	// return what was loaded.
	private class MeterInfo {
		/**
		 * Captured from the enclosing record when MeterInfo is created.
		 */
		private String meter = getString("metername");
		private String metertype = "";
		private String readingtype = "";
		private String measureunitid = "";

		/**
		 * The passed connection is replaced by one fetched for the user's connection key, which
		 * the finally block frees.
		 */
		public MeterInfo(Connection conMeterInfo) throws RemoteException, MXException, java.sql.SQLException {
			Statement stmtMeterInfo = null;
			ResultSet meterInfoSet = null;
			boolean connFetched = false;
			try {
				// The fields start as empty strings, so the lookup always runs during
				// construction.
				if ((metertype == null) || (metertype.equals(""))) {
					SqlFormat sqfMeterInfo = new SqlFormat(getUserInfo(),
							"select metertype,readingtype,measureunitid,domainid from meter where metername=:1");
					// The meter name is formatted into :1 as METER.METERNAME.
					sqfMeterInfo.setObject(1, "METER", "METERNAME", meter);
					conMeterInfo = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
					connFetched = true;
					stmtMeterInfo = conMeterInfo.createStatement();
					meterInfoSet = stmtMeterInfo.executeQuery(sqfMeterInfo.format());
					// A missing meter row raises meter/notvalid with the field title and the meter
					// name; the callers log that case as a missing meter and rethrow it.
					if (meterInfoSet.next() == false) {
						Object[] params = { getMboValue("metername").getColumnTitle(), meter };
						throw new MXApplicationException("meter", "notvalid", params);
					} else {
						// Only columns 1 to 3 are copied into the fields.
						metertype = meterInfoSet.getString(1);
						readingtype = meterInfoSet.getString(2);
						measureunitid = meterInfoSet.getString(3);
					}
				}
			} catch (Throwable ex) {
				// Any failure is rethrown unchanged; the finally block still frees the connection
				// and closes the cursor and the statement.
				throw ex;
			} finally {
				if (connFetched) {
					getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
				}
				if (meterInfoSet != null) {
					meterInfoSet.close();
				}
				if (stmtMeterInfo != null) {
					stmtMeterInfo.close();
				}
			}
		}

		String getMeterType() {
			return metertype;
		}

		String getReadingType() {
			return readingtype;
		}

		String getMeasureUnitID() {
			return measureunitid;
		}
	}
}
