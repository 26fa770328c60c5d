package psdi.iface.app.location;

import java.rmi.RemoteException;
import java.util.Date;

import psdi.app.location.Location;
import psdi.app.location.LocationSetRemote;
import psdi.iface.mic.MicUtil;
import psdi.iface.mic.StatefulMicSetIn;
import psdi.iface.mos.MosDetailInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Processing for the Location (Operating) MIC Inbound process.
 */
public class MaxOperLocProcess extends StatefulMicSetIn {

	/**
	 * Constructor.
	 *  
	 * @throws MXException
	 * @throws RemoteException
	 */
	public MaxOperLocProcess() throws MXException, RemoteException {
		super();
	}
	
	@Override
	public MboSetRemote createMboSet(boolean detailAsSet, MboRemote setMbo, MosDetailInfo mosDetInfo, String tableName) throws MXException, RemoteException {
		MboSetRemote mboSetRemote = super.createMboSet(detailAsSet, setMbo, mosDetInfo, tableName);
		// TYPE is defaulted before it is validated, so a message without TYPE still passes the
		// check below.
		if (tableName.equals("LOCATIONS")) {
			if (struc.isCurrentDataNull("TYPE") || !struc.isInCurrentData("TYPE")) {
				//default from the external value list for OPERATING
				String locType = MicUtil.getExternalValueList("LOCTYPE", "OPERATING", struc.getCurrentData("SITEID"), struc.getCurrentData("ORGID"));
				//use the existing location's type if it has one
				MboRemote loc = mboSetRemote.getMbo(0);
				// An existing location's non-empty TYPE overrides the OPERATING default from the
				// external value list.
				if ((loc != null) && !(loc.getString("TYPE")).isEmpty()) {
					locType = loc.getString("TYPE");
				}
				struc.setCurrentData("TYPE", locType);
			}
			//Check if the passed in value is valid. Else, throw an exception to quit further processing
			String locType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("LOCTYPE", struc.getCurrentData("TYPE"));
			// The external TYPE is translated to its internal value first; only OPERATING,
			// HOLDING, SALVAGE, VENDOR and REPAIR are accepted, and anything else, or a value with
			// no translation, stops processing.
			if (locType == null || (!locType.equals("OPERATING") && !locType.equals("HOLDING") && !locType.equals("SALVAGE")&& !locType.equals("VENDOR")&& !locType.equals("REPAIR"))) {
				String params[] = { struc.getCurrentData("TYPE") }; 
				throw new MXApplicationException("iface", "NotValidLocationType", params);
			} else {
				((LocationSetRemote)mboSetRemote).setNonStoreroom();							
			}
		}
		return mboSetRemote;
	}

	/**
	 * Supply values that are not in the MIC structure or database by other means.
	 * @throws RemoteException 
	 * @throws MXException 
	 */
	@Override
	public void setAdditionalData(MboSetRemote mboSet, String tableName) throws MXException, RemoteException {

		/*
		 * For the LOCATIONS table with a systemid value, look up the LOCHIERARCHY row
		 * for the location, system and site. If none exists, add one to the location's
		 * LOCHIERARCHY set. Then set its parent and systemid.
		 */
		if (tableName.equals("LOCATIONS")) {
			MboRemote locHierarchy = null;
			// Runs for every LOCATIONS row, whether or not a systemid is supplied.
			setClassStructureId();
			if(struc.getCurrentData("systemid") != null) {
				// Uses the current Mbo of the set, and the first one when no current Mbo is set.
				MboRemote mbo = mboSet.getMbo()==null?  mboSet.getMbo(0):mboSet.getMbo();
				MboSetRemote locHierarchySet = null;
				try {
					locHierarchySet = MXServer.getMXServer().getMboSet("LOCHIERARCHY", getUserInfo());
					// Looks for a hierarchy row that already has a parent for this location,
					// system and site; the lookup set is closed in the finally block whether or
					// not a row is found.
					SqlFormat sqf = new SqlFormat("location=:1 and systemid=:2 and parent is not null and siteid=:3");
					sqf.setObject(1, "LOCATIONS", "LOCATION", struc.getCurrentData("location"));
					sqf.setObject(2, "LOCHIERARCHY", "SYSTEMID", struc.getCurrentData("systemid"));
					sqf.setObject(3, "SITE", "SITEID", struc.getCurrentData("siteid"));
					locHierarchySet.setWhere(sqf.format());
					locHierarchy = locHierarchySet.getMbo(0);
					if (locHierarchy == null) {
						// The new row is added to the location's own LOCHIERARCHY set, not to the
						// lookup set, so closing that lookup set does not affect it.
						locHierarchy = mbo.getMboSet("LOCHIERARCHY").add(MboConstants.NOACCESSCHECK);
					}
					if (struc.getCurrentData("parent") != null) {
						locHierarchy.setValue("parent", struc.getCurrentData("parent"), MboConstants.NOACCESSCHECK);
					}
					locHierarchy.setValue("systemid", struc.getCurrentData("systemid"), MboConstants.NOACCESSCHECK);			
					locHierarchySet.save();
				} finally {
					if (locHierarchySet != null) { locHierarchySet.close(); }
				}
			}
		} else if(tableName.equals("LOCHIERARCHY") && this.mbo.isNew()){
			// Only new hierarchy rows take PARENT from the structure; existing rows keep their
			// parent.
			this.mbo.setValue("parent", struc.getCurrentData("PARENT"), 38L);
		} 
	}
	
	@Override
	public void changeStatus(MboRemote mbo, String statusValue, String memo) throws MXException, RemoteException
	{
		((Location)mbo).changeStatus(
				statusValue, 
 				new Date((((AppService)this.getMboServer()).getMXServer().getDate()).getTime()),
 				memo,false,false,false,false,false,false);
	}
}
