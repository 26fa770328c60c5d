package psdi.plusc.app.plusctmplt;

import java.rmi.RemoteException;

import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Field class for alnvalue on a template specification row, checked against ALNDOMAIN. Validation
 * requires the row's data type to be ALN, even when the field is empty. When the row has a domain,
 * the value must exist in ALNDOMAIN for that domain under the same org and site filter that the
 * lookup list uses. getListSql builds that filter both for the list and for validation.
 */
public class PlusCFldSpecAlnValue extends MAXTableDomain {

	public PlusCFldSpecAlnValue(MboValue mbv) {
		super(mbv);
		// get attributename
		String attr = getMboValue().getAttributeName();
		setRelationship("ALNDOMAIN", "");
		// A chosen ALNDOMAIN value is copied back into this field's attribute.
		setLookupKeyMapInOrder(new String[] { attr }, new String[] { "value" });
	}

	/**
	 * validate that the value is in the domain if one exists
	 * 
	 * @throws MXException
	 */
	public void validate() throws MXException, RemoteException {
		PlusCATSpecRemote theMbo = (PlusCATSpecRemote) getMboValue().getMbo();
		// The type check comes before the null check, so an empty alnvalue on a NUMERIC row still
		// fails.
		if (!theMbo.getDataType().equals("ALN")) {
			Object[] params = { theMbo.getString("assetattrid") };
			throw new MXApplicationException("assetTemplates", "incorrectlySetNumValue", params);
		}
		if (getMboValue().isNull()) {
			return;
		}
		PlusCATSpec thisCatSpec = (PlusCATSpec) theMbo;
		String domainid = thisCatSpec.getDomainId();

		// With no domain, any text is accepted.
		if (domainid == null) {
			return;
		}
		SqlFormat sqf = new SqlFormat(theMbo, "domainid = :1 and value =:2");
		sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
		sqf.setObject(2, "ALNDOMAIN", "value", theMbo.getString("alnvalue"));
		String where = getListSql();
		// The set name includes both the domain and the value, so each pair gets its own named
		// set. An empty result means the value is not allowed.
		MboSetRemote alnSet = theMbo.getMboSet(
				"$getDomain**" + domainid + theMbo.getString("alnvalue"),
				"ALNDOMAIN",
				sqf.format() + " and " + where);
		if (alnSet.isEmpty()) {
			Object[] params = { getMboValue().getString(), domainid };
			throw new MXApplicationException("assetcatalog", "invalidValueForDomain", params);
		}
	}

	/**
	 * apply the list restrictions to the list
	 * 
	 * @throws MXException
	 */
	public MboSetRemote getList() throws MXException, RemoteException {
		String where = getListSql();
		setListCriteria(where);
		return super.getList();
	}

	private String getListSql() throws MXException, RemoteException {
		PlusCATSpec theMbo = (PlusCATSpec) getMboValue().getMbo();
		String domainid = theMbo.getDomainId();
		String where = "";
		SqlFormat sqf = null;
		if (domainid == null) {
			// With no domain the list shows values that have no domain. For a zombie record the
			// filter stays empty.
			if (!theMbo.isZombie()) {
				where = " domainid is null";
			}
		} else {
			sqf = new SqlFormat(theMbo, "domainid = :1");
			sqf.setObject(1, "ALNDOMAIN", "domainid", domainid);
			where = sqf.format();
			MboValueInfo orgMV = (theMbo.getThisMboSet()).getMboSetInfo().getMboValueInfo("orgid");
			MboValueInfo siteMV = (theMbo.getThisMboSet()).getMboSetInfo().getMboValueInfo("siteid");
			// Example: domain "D1" and orgid "ORG1" give the filter domainid = 'D1' and (orgid =
			// 'ORG1' or orgid is null). The org part is added only when this row's set has an
			// orgid attribute and its value is not null, and the siteid part follows the same
			// rule.
			if (orgMV != null && !theMbo.isNull("orgid")) {
				SqlFormat sqf1 = new SqlFormat(theMbo, " and (orgid = :1 or orgid is null)");
				sqf1.setObject(1, "ORGANIZATION", "ORGID", theMbo.getString("orgid"));
				where += sqf1.format();
			}
			if (siteMV != null && !theMbo.isNull("siteid")) {
				SqlFormat sqf2 = new SqlFormat(theMbo, " and (siteid = :1 or siteid is null)");
				sqf2.setObject(1, "SITE", "SITEID", theMbo.getString("siteid"));
				where += sqf2.format();
			}
		}
		return where;
	}
}
