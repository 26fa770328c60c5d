/*
 * Checks and lists alphanumeric specification values against ALNDOMAIN rows. Both methods take the
 * first record of the ASSETATTRIBUTE set. validate rejects attributes whose data type is not ALN
 * or DATE, requires a DATE value to parse in the user's locale, and requires a matching domain row
 * when the attribute names a domain. getList limits the lookup to that domain's rows, or to rows
 * with no domain when there is no attribute. Picking a row copies its VALUE into NEWALNVALUE.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.Locale;

import psdi.app.assetcatalog.AssetAttributeRemote;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

public class FldSpecificationAlnValue extends MAXTableDomain {

  /////////////////////////////////////////////////////////////////////////////
  // Constructors
  /////////////////////////////////////////////////////////////////////////////

  public FldSpecificationAlnValue(MboValue mbv)
      throws MXException {
    super(mbv);
    // The relationship is left empty; membership is checked in validate, and the list is filtered
    // by getList's criteria.
    setRelationship("ALNDOMAIN", "");
    String[] target = new String[]{"NEWALNVALUE"};
    String[] source = new String[]{"VALUE"};

    setLookupKeyMapInOrder(target,source);
  }


  public void validate() throws MXException, RemoteException
  {
      MboRemote cs = getMboValue().getMbo();
      MboSetRemote atSet = cs.getMboSet("ASSETATTRIBUTE");
      // With no attribute record, any value is accepted.
      if (!atSet.isEmpty()) {
          AssetAttributeRemote atMbo = (AssetAttributeRemote) atSet.getMbo(0);
          String datatype = atMbo.getInternalDataType();
          // For example, a NUMERIC attribute fails here, and its assetattrid is reported.
          if (!datatype.equals("ALN") && !datatype.equals("DATE")) {
              Object[] params = {
                  atMbo.getString("assetattrid")};
              throw new MXApplicationException("assetcatalog",
                                             "incorrectlySetAlnValue",
                                             params);
          }

          // A non-null DATE value that fails to parse gives invaliddate. A null value of any type
          // returns without further checks.
          if (datatype.equals("DATE") && !getMboValue().isNull()) {
              Locale locale = atMbo.getUserInfo().getLocale();
              try {
                  MXFormat.stringToDate(getMboValue().getString(), locale);
              } catch (Exception e) {
                  throw new MXApplicationException("system", "invaliddate");
              }
          } else if (getMboValue().isNull()) {
              return;
          }
            // only do this check when the asset attribute is related to
            // a domain.

          if (atMbo.isNull("domainid")) {
              return;
          }
          String domainid = atMbo.getString("domainid");


          SqlFormat sqf = new SqlFormat(atMbo, "domainid = :1 and value =:2");
          sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
          sqf.setObject(2, "ALNDOMAIN", "value", cs.getString("newalnvalue"));

          // The set name includes the domainid and the value, so each pair uses its own named set.
          MboSetRemote alnSet = atMbo.getMboSet("$getDomain**" +
              domainid + cs.getString("newalnvalue"),
              "ALNDOMAIN", sqf.format());

          // When no domain row matches, the value and the domainid are reported.
          if (alnSet.isEmpty()) {
              Object[] params = {getMboValue().getString(), domainid};

              throw new MXApplicationException("assetcatalog",
                                             "invalidValueForDomain", params);
          }

      }

  }

  public MboSetRemote getList() throws MXException, RemoteException {

      MboRemote cs = getMboValue().getMbo();
      MboSetRemote atSet = cs.getMboSet("ASSETATTRIBUTE");
      SqlFormat sqf = null;
      if (!atSet.isEmpty()) {
          AssetAttributeRemote atMbo = (AssetAttributeRemote) atSet.getMbo(0);
          String domainid = atMbo.getString("domainid");
          // A null domainid lists rows with no domain, the same filter used when there is no
          // attribute.
          if (domainid == null) {
              sqf = new SqlFormat(atMbo, " domainid is null ");
          } else {
              sqf = new SqlFormat(atMbo, "domainid = :1");
              sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
          }
          setListCriteria(sqf.format());
      } else {
          setListCriteria(" domainid is null ");
      }

          return super.getList();

  }

}
