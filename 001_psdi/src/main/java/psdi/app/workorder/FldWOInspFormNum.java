package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * Inspection form number, limited to forms in the same org whose status maps to ACTIVE.
 */
public class FldWOInspFormNum extends MAXTableDomain {

  /////////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////////

  public FldWOInspFormNum(MboValue mbv)
      throws MXException {
    super(mbv);

    String thisAttr = getMboValue().getAttributeName();
    setRelationship("INSPECTIONFORM",
                    "orgid=:orgid and inspformnum = :"+thisAttr);

    String[] statusList = new String[] {
        "ACTIVE"};

    String validStatus = getTranslator().toExternalList("INSPECTFORMSTATUS",
        statusList);
    setListCriteria(" status in (" + validStatus + ")");

    String[] map = new String[] {
        "inspformnum"};

    setLookupKeyMapInOrder(map, map);
  }

  /**
   * Once any inspection result has a RESULTNUM, the form number is made read-only (READONLY) and
   * NOSETVALUE is set too. Both flags are cleared first, so reloading a record without results
   * unlocks the field again.
   */
  public void initValue() throws MXException, RemoteException {
    // disable when have results
    MboRemote mboRemote = getMboValue().getMbo();
    MboSetRemote inspResultSet = mboRemote.getMboSet("INSPECTIONRESULT");

    mboRemote.setFieldFlag("inspformnum", READONLY, false);
    mboRemote.setFieldFlag("inspformnum", NOSETVALUE, false);

    if (!inspResultSet.isEmpty()) {
      MboRemote inspResult = inspResultSet.getMbo(0);
      if (inspResult!=null && !inspResult.isNull("resultnum")) {
        mboRemote.setFieldFlag("inspformnum", READONLY, true);
        mboRemote.setFieldFlag("inspformnum", NOSETVALUE, true);
      }
    }
  }

}
