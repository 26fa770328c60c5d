/*
 * Handles the asset number on a MultiAssetLocCI record, including its location, its site lock and
 * its linear reference fields. validate restores the saved list criteria and runs the parent
 * check. It then compares the asset's location with the record's location and records the decision
 * in changeLocation and newLocation, asking interactive users first. action applies that decision
 * and resets it, so action must follow a validate. It also fills or locks the linear fields and
 * keeps the owning work order's haslinear flag accurate. getList narrows the asset lookup by the
 * owner's asset filter setting.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.app.asset.FldAssetnum;
import psdi.app.asset.LinearRefMethod;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class FldMultiAssetNum extends FldAssetnum {

  /**
   * newLocation and changeLocation pass validate's decision to action: DIDNOTASK means undecided,
   * while CHANGE and NOCHANGE are set by determineLocationAction.
   */
  String newLocation = "";
  String changeLocation = "DIDNOTASK";
  /**
   * List criteria captured at construction, put back in validate and in the unfiltered branch of
   * getList.
   */
  private String criteria = "";
  /**
   * Excludes decommissioned assets; it stays empty when the record is a zombie and is appended
   * only to the user and custodian filters in getList.
   */
  private String statuscriteria = "";

  public FldMultiAssetNum(MboValue mbv) throws MXException {
    super(mbv);

    String targetKeys[] = {"siteid", "assetnum"};
    String sourceKeys[] = {"siteid", "assetnum"};

    setLookupKeyMapInOrder(targetKeys, sourceKeys);

    criteria = getListCriteria();

    Mbo mbo = getMboValue().getMbo();
    if(!mbo.isZombie())    {
    		// External synonyms of DECOMMISSIONED, used as the in-list below.
    		String status = getTranslator().toExternalList("LOCASSETSTATUS", "DECOMMISSIONED", mbo);
    		statuscriteria += " and status not in (" + status + ")";
    }

    setKeyMap("asset", new String[] {"siteid", "assetnum"}, new String[] {"siteid",
        "assetnum"});
  }

  public void validate()
      throws MXException, RemoteException {
    setListCriteria(criteria);
    super.validate();

    // Skipped while a CHANGE or NOCHANGE decision from an earlier validate still waits for action
    // to reset it.
    if (changeLocation.equals("DIDNOTASK")) {
      determineLocationAction();
    }
  }

  public void action()
      throws MXException, RemoteException {
    MultiAssetLocCI multi = (MultiAssetLocCI) getMboValue().getMbo();


    // Location is written only for a non-empty asset with a CHANGE decision, so NOCHANGE keeps the
    // record's location.
    if (!getMboValue().isNull() && changeLocation.equals("CHANGE")) {
      multi.setValue("Location", newLocation, 66L);

    }



    // siteid stays editable only while both the asset and the location are empty.
    if (getMboValue().isNull() && getMboValue("location").isNull()) {
      multi.setFieldFlag("siteid",
                         READONLY, false);
    }
    else {
      multi.setFieldFlag("siteid",
                         READONLY, true);
    }

    // Reset so the next validate asks about the location again.
    changeLocation = "DIDNOTASK";



    if (multi.getUserInfo().isInteractive()) {
      multi.clearLinearAssetFields();
    }


    MboRemote owner = getMboValue().getMbo().getOwner();
    // The first record of this field's related set is the chosen asset, or null when none matches.
    MboRemote assetMbo = getMboSet().getMbo(0);

    if (assetMbo != null && assetMbo.getBoolean("IsLinear")) {
      if (multi.getUserInfo().isInteractive()) {
        // Only a plain work order owner gets haslinear set; change, release and activity records
        // are skipped.
        if (owner != null && owner.isBasedOn("WORKORDER")
           && ! (owner.isBasedOn("WOCHANGE") || owner.isBasedOn("WORELEASE")
                 || owner.isBasedOn("WOACTIVITY"))) {
          owner.setValue("haslinear", true);
        }

        multi.setLinearAssetFieldsReadOnly(false);
        multi.setValue("startmeasure", assetMbo.getDouble("startmeasure"),
            NOACCESSCHECK);
        multi.setValue("endmeasure", assetMbo.getDouble("endmeasure"),
            NOACCESSCHECK);

        multi.setFieldFlag("startoffset",
                           READONLY, true);
        multi.setFieldFlag("endoffset",
                           READONLY, true);

        // Units and offset references come from the asset's first linear reference method, and the
        // start and end fields get the same values.
        LinearRefMethod lrmMbo =
            (LinearRefMethod) assetMbo.getMboSet("LINEARREFMETHOD").getMbo(0);
        multi.setValue("basemeasureunitid",
                       lrmMbo.getString("basemeasureunitid"),
                       11L);
        multi.setValue("startoffsetunitid",
                       lrmMbo.getString("offsetmeasureunitid"),
                       11L);
        multi.setValue("endoffsetunitid",
                       lrmMbo.getString("offsetmeasureunitid"),
                       11L);
        multi.setValue("startmeasureunitid",
                       lrmMbo.getString("measureunitid"),
                       11L);
        multi.setValue("endmeasureunitid",
                       lrmMbo.getString("measureunitid"),
                       11L);
        multi.setValue("startyoffsetref",
                       lrmMbo.getString("yoffsetref"),
                       11L);
        multi.setValue("endyoffsetref",
                       lrmMbo.getString("yoffsetref"),
                       11L);
        multi.setValue("startzoffsetref",
                       lrmMbo.getString("zoffsetref"),
                       11L);
        multi.setValue("endzoffsetref",
                       lrmMbo.getString("zoffsetref"),
                       11L);
      }
    }
    else { //not a linear asset
      // For a non-linear asset, the linear fields are locked and the owner's haslinear flag is
      // recalculated.
      multi.setLinearAssetFieldsReadOnly(true);
      if (owner != null && owner.isBasedOn("WORKORDER")
           && ! (owner.isBasedOn("WOCHANGE") || owner.isBasedOn("WORELEASE")
                 || owner.isBasedOn("WOACTIVITY"))) {
        // The flag is already false, so there is nothing to recalculate.
        if (!owner.getBoolean("haslinear")) {
          return;
        }

        boolean done = false;
        MboRemote asset = null;
        // If the owner's own asset is linear, the flag stays true.
        if (!owner.isNull("assetnum")) {
          asset = owner.getMboSet("ASSET").getMbo(0);
          if (asset.getBoolean("islinear")) {
            done = true;
            return;
          }
        }

        MboRemote multiAsset = null;
        // Every multi-asset row of the owner is scanned, this one included. The first linear asset
        // found leaves the flag true, and only a scan with no linear asset clears it.
        MboSetRemote multiAssetSet = owner.getMboSet("MULTIASSETLOCCI");
        for (int ii = 0;
             (multiAsset = multiAssetSet.getMbo(ii)) != null && !done; ii++) {
          if (!multiAsset.isNull("assetnum")) {
            asset = multiAsset.getMboSet("ASSET").getMbo(0);
            if (asset.getBoolean("islinear")) {
              done = true;
              return;
            }
          }
        }

        if (!done) {
          owner.setValue("haslinear", false);
        }
      }
    }
  }

  public MboSetRemote getList()
      throws MXException, RemoteException {
    MboRemote owner = getMboValue().getMbo().getOwner();
    // With no owner, a zombie owner or a workview owner, the plain list is returned without
    // filtering.
    if (owner == null || owner.isZombie() ||
        owner.isBasedOn("workview")) {
      return super.getList();
    }

    MboSetRemote assetSet = super.getList();

    String assetuser = owner.getString("ASSETUSER");
    String assetcust = owner.getString("ASSETCUST");

    String whereusercust = null;
    String assetfilterby = ((Mbo) owner).getTranslator().toInternalString("ASSETFILTERBY",
        owner.getString("assetfilterby"));

    if (assetfilterby.equals("PUBLIC")) {
      // PUBLIC lists only assets that have no user or custodian rows.
      whereusercust =
          "assetnum not in (select assetnum from assetusercust)";
    }
    else if (assetfilterby.equals("USERCUST")) {
      // :1 is the custodian and :2 is the user. With only a custodian, the list is that
      // custodian's assets. With only a user, it is that user's assets. When both are set and
      // equal, for example both P1, it is any row for P1. When they differ, it is either role.
      // When neither is set, 1=2 matches no asset.
      if (!owner.isNull("ASSETCUST") &&
          owner.isNull("ASSETUSER")) {
        whereusercust = "assetnum in (select assetnum from assetusercust where personid=:1 and iscustodian=:yes)";
      }
      else if (owner.isNull("ASSETCUST") &&
               !owner.isNull("ASSETUSER")) {
        whereusercust = "assetnum in (select assetnum from assetusercust where personid=:2 and isuser=:yes) ";
      }
      else if (!owner.isNull("ASSETCUST") &&
               !owner.isNull("ASSETUSER") &&
               assetuser.equals(assetcust)) {
        whereusercust = "assetnum in (select assetnum from assetusercust where personid=:1)  ";
      }
      else if (!owner.isNull("ASSETCUST") &&
               !owner.isNull("ASSETUSER")) {
        whereusercust = "(assetnum in (select assetnum from assetusercust where personid=:2 and isuser=:yes) or assetnum in (select assetnum from assetusercust where personid=:1 and iscustodian=:yes)) ";
      }
      else {
        whereusercust = " 1=2 ";
      }

    }
    else {
      // Any other filter value keeps the saved criteria and leaves the set's relationship
      // unchanged.
      setListCriteria(criteria);
    }

    if (whereusercust != null && !whereusercust.equals("")) {
      // The decommissioned-status exclusion is appended to the chosen filter.
      SqlFormat sqfucs = new SqlFormat(getMboValue().getMbo().getUserInfo(),
                                       whereusercust + statuscriteria);
      System.out.println(" sql=" + criteria + " and " + whereusercust);

      // Both markers are bound even when the chosen filter uses only one of them.
      sqfucs.setObject(1, "assetusercust", "PERSONID", assetcust);
      sqfucs.setObject(2, "assetusercust", "PERSONID", assetuser);
      // The relationship is replaced and the set reset, so the lookup queries again with the
      // filter.
      assetSet.setRelationship(sqfucs.format());
      assetSet.reset();
    }
    return assetSet;
  }

  private void determineLocationAction() throws MXException, RemoteException {
    // An empty asset leaves changeLocation at DIDNOTASK, so action does not touch the location.
    if (getMboValue().isNull()) {
      return;
    }

    MultiAssetLocCI multi = (MultiAssetLocCI) getMboValue().getMbo();

    // If the asset has no location, or has the same one as the record, nothing is decided.
    if (!getMboSet().getMbo(0).isNull("LOCATION")) {
      newLocation = getMboSet().getMbo(0).getString("LOCATION");
      // An empty record location is filled without asking.
      if (multi.isNull("LOCATION")) {
        changeLocation = "CHANGE";
      }
      else if (!newLocation.equals(multi.getString("LOCATION"))) {

        UserInfo userInfo = multi.getUserInfo();
        // Without an interactive user, the location is set at once and changeLocation stays
        // DIDNOTASK, so action does not set it a second time.
        if(!userInfo.isInteractive()) {
        	multi.setValue("LOCATION", newLocation, 
        			66L);
        }
        else {
	        Object params[] = {newLocation};
	        int userInput = MXApplicationYesNoCancelException.getUserInput
	          ("multiassetlocation_change", MXServer.getMXServer(), userInfo);
	        // The prompt is shown by throwing with the "multiassetlocation_change" key. On the
	        // next validate, the answer comes back here: YES means change, NO means keep.
	        switch (userInput) {
	          case MXApplicationYesNoCancelException.YES:
	            changeLocation = "CHANGE";
	            break;
	          case MXApplicationYesNoCancelException.NO:
	            changeLocation = "NOCHANGE";
	            break;
	          // No answer yet: the exception carries newLocation into the prompt text.
	          case MXApplicationYesNoCancelException.NULL:
	            throw new MXApplicationYesNoCancelException("multiassetlocation_change",
	                "workorder", "AssetChangeLocation", params);
	
	        }
        }
      }

    }
  }

}
