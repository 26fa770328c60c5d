/*
 * Business object for one specification attribute row under a template owner. When the row is
 * added it takes templateid and classstructureid from its owner. The data type read from the first
 * related ASSETATTRIBUTE record, or ALN when there is none, decides which of the alnvalue,
 * numvalue and tablevalue fields are read-only and which field the mandatory check names. Setting
 * a value or the measure unit makes the owning PLUSCTEMPLATE write its description again, but only
 * when canGenerateDesc finds an ASSET use-with row whose useindesc is set. generateDesc builds the
 * text for that description from the class spec prefix, the values and the unit abbreviation.
 */
package psdi.plusc.app.plusctmplt;

import java.rmi.RemoteException;

import psdi.app.assetcatalog.AssetAttributeRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PlusCATSpec extends psdi.mbo.Mbo implements PlusCATSpecRemote , PlusCCustomizedTemplateValues {

	public PlusCATSpec(MboSet ms) throws RemoteException {
		super(ms);
	}

	public void init() throws MXException {
		super.init();
		try {
			// A RemoteException from setting the read-only flags is caught here and does not stop
			// init.
			setALNorNUMReadOnly();
		} catch (RemoteException e) {
		}
	}

	public void add() throws MXException, RemoteException {
		super.add();
		// With no owner, templateid and classstructureid are not filled in here.
		MboRemote owner = getOwner();
		if (owner != null) {
			setValue("templateid", owner.getString("templateid"), 11L);
			setValue("classstructureid", owner.getString("classstructureid"), 11L);
		}
	}

	/**
	 * Skip TEMPLATEID when copying.
	 */
	protected boolean skipCopyField(MboValueInfo mvi) throws MXException, RemoteException {
		// Because TEMPLATEID is left out of a copy, the copy gets it from add's owner or from
		// propagateKeyValue, not from the row it was copied from.
		if (mvi.getName().equalsIgnoreCase("TEMPLATEID")) {
			return true;
		} else {
			return false;
		}
	}

	public String getDataType() throws MXException, RemoteException {
		MboSetRemote assetattributeSet = getMboSet("ASSETATTRIBUTE");
		// Only the first related attribute is read. An empty set, or a null first record, gives
		// ALN.
		if (!assetattributeSet.isEmpty()) {
			AssetAttributeRemote assetAttribute = (AssetAttributeRemote) assetattributeSet.getMbo(0);
			if (assetAttribute != null) {
				return assetAttribute.getInternalDataType();
			}
		}
		return "ALN";
	}

	public void propagateKeyValue(String keyName, String keyValue) throws MXException, RemoteException {
		if (keyName.equalsIgnoreCase("templateid")) {
			// Keys other than templateid are ignored.
			setValue("templateid", keyValue, 11L);
		}

	}

	public void setALNorNUMReadOnly() throws MXException, RemoteException {
		String datatype = getDataType();
		// For NUMERIC, alnvalue and tablevalue are locked and numvalue stays editable. For ALN,
		// numvalue and tablevalue are locked. Any other type leaves all three fields editable.
		setFieldFlag("alnvalue", READONLY, datatype.equals("NUMERIC"));
		setFieldFlag("numvalue", READONLY, datatype.equals("ALN"));
		setFieldFlag("tablevalue", READONLY, (datatype.equals("NUMERIC") || datatype.equals("ALN")));
	}

	public void appValidate() throws MXException, RemoteException {
		super.appValidate();
		// The check fails only when all three value fields are null and the row is mandatory.
		if (isNull("alnvalue") && isNull("numvalue") && isNull("tablevalue") && getBoolean("mandatory")) {
			String dataType = getDataType();
			MboValue value = null;
			if (dataType.equals("ALN")) {
				value = getMboValue("alnvalue");
			} else if (dataType.equals("NUMERIC")) {
				value = getMboValue("numvalue");
			} else {
				// Any data type other than ALN or NUMERIC names tablevalue in the error.
				value = getMboValue("tablevalue");
			}
			String[] param = { value.getColumnTitle(), getString("assetattrid") };
			throw new MXApplicationException("assetcatalog", "valueIsRequired", param);
		}
	}

	public MboSetInfo getAssetTemplateMboSetInfo() throws RemoteException, MXException {
		return getMboSetInfo();
	}

	/**
	 * Get domain of class specification attribute to show correct list of values
	 */
	public String getDomainId() throws MXException, RemoteException {
		MboRemote classSpec = getClassSpecRecord();
		// A class spec row with a null domainid gives null here and does not fall back to the
		// asset attribute.
		if (classSpec != null && !classSpec.isNull("domainid")) {
			return classSpec.getString("domainid");
		} else if (classSpec == null) {
			// if this is just a entered from field, get the domainid from the
			// assetattribute mbo

			if (assetAttributeMbo == null)
				getAssetAttributeMbo();
			// This fallback runs only when there is no class spec row. It uses the cached asset
			// attribute and gives null when that record or its domainid is null.
			if (assetAttributeMbo != null) {
				if (!assetAttributeMbo.isNull("domainid"))
					return assetAttributeMbo.getString("domainid");
				else
					return null;
			} else
				return null;
		}

		return null;
	}

	public MboRemote getClassSpecRecord() throws MXException, RemoteException {
		MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
		// The first CLASSSPEC row is returned. Callers in this class treat null as meaning there
		// is no class spec.
		return classSpecSet.getMbo(0);
	}

	/**
	 * Cached ASSETATTRIBUTE record
	 */
	MboRemote assetAttributeMbo = null;

	public MboRemote getAssetAttributeMbo() throws MXException, RemoteException {

		if (assetAttributeMbo == null)
			assetAttributeMbo = getMboSet("ASSETATTRIBUTE").getMbo(0);
		return assetAttributeMbo;
	}

	public String generateDesc() throws MXException, RemoteException {

		String attributeAbbr;
		MboRemote classspec = getClassSpecRecord();

		if (classspec == null) {
			return null;
		}

		attributeAbbr = classspec.getString("ATTRDESCPREFIX");

		// The class spec set is reset after its prefix is read, so a later getClassSpecRecord
		// reads it afresh.
		classspec.getThisMboSet().reset();
		String alnvalue = getString("alnvalue");
		String numvalue = getString("numvalue");
		String tableValue = getString("tablevalue");
		// If all three value fields are empty, no description is made.
		if (alnvalue.equals("") && numvalue.equals("") && tableValue.equals("")) {
			return null;
		}
		// The set name includes classstructureid, and :measureunitid is bound from this row's
		// measureunitid.
		MboSetRemote measureunitSet = getMboSet("$MeasureUnit+" + getString("classstructureid"), "MEASUREUNIT",
				"measureunitid=:measureunitid");
		String measure = getString("measureunitid");
		String abbr = "";
		if (!measureunitSet.isEmpty()) {
			MboRemote measureunit = measureunitSet.getMbo(0);
			abbr = measureunit.getString("ABBREVIATION");
			if (!abbr.equals("")) {
				measure = abbr;
			}
		}
		measureunitSet.reset();
		if (!measure.equals("")) {
			measure = " " + measure;
		}
		if (!attributeAbbr.equals("")) {
			attributeAbbr = attributeAbbr + " ";
		}
		// Example: a prefix of "DIA", a numvalue of "25" and a unit whose abbreviation is "MM"
		// give "DIA 25 MM". With no abbreviation, the raw measureunitid is used.
		return (attributeAbbr + alnvalue + numvalue + tableValue + measure);
	}

	public void setValue(String attributeName, String val, long accessModifier) throws MXException, RemoteException {
		// this field is modified by template detail from boq or the users.
		// change the description when it happens
		// We must include also the case when the measureunitid is modified
		// because the abbreviation will be changed and must appears in the desc
		if (attributeName.equalsIgnoreCase("NUMVALUE") || attributeName.equalsIgnoreCase("ALNVALUE")
				|| attributeName.equalsIgnoreCase("TABLEVALUE") || attributeName.equalsIgnoreCase("MEASUREUNITID")) {
			if (canGenerateDesc() != null) {
				MboRemote owner = getOwner();
				if (owner != null) {
					// The owner's description is first set to null and then set back to its old
					// text. This makes the second set a change away from null rather than a set to
					// the same text.
					if (owner.isBasedOn("PLUSCTEMPLATE") && !((Mbo) owner).getMboValue("description").isReadOnly()) {
						String desc = owner.getString("description");
						owner.setValueNull("description", 11L);
						owner.setValue("description", desc);
					}
				}
			}

			if (attributeName.equalsIgnoreCase("NUMVALUE")) {
				// The raw NUMVALUE text is kept before super.setValue runs, and
				// getNumValueBeforeFormat returns it.
				numValueBeforeFormat = val;
			}
		}
		super.setValue(attributeName, val, accessModifier);
	}

	public MboRemote getClassSpecUseWith(MboRemote classSpec, String objectName) throws MXException, RemoteException {
		// classspecid and objectname are bound values. The relationship name includes objectName,
		// so each object name gets its own set on the class spec.
		SqlFormat sqf = new SqlFormat(classSpec.getUserInfo(), "classspecid = :1 and objectname=:2");
		sqf.setLong(1, classSpec.getLong("classspecid"));
		sqf.setObject(2, "CLASSSPECUSEWITH", "OBJECTNAME", objectName);
		MboSetRemote classSpecUseSet = classSpec.getMboSet(
				"$_getClassSpecUseWtih" + objectName,
				"CLASSSPECUSEWITH",
				sqf.format());
		return classSpecUseSet.getMbo(0);
	}

	public MboRemote canGenerateDesc() throws MXException, RemoteException {

		MboRemote classSpec = getClassSpecRecord();
		if (classSpec == null) {
			return null;
		}

		MboRemote classSpecUseWith = getClassSpecUseWith(classSpec, "ASSET");
		if (classSpecUseWith != null) {
			MboSetRemote useWithSet = classSpecUseWith.getThisMboSet();
			useWithSet.setFlag(8L, true);			
		}

			// A use-with row whose useindesc flag is off gives null, just as a missing row does.
			if (classSpecUseWith != null && classSpecUseWith.getBoolean("useindesc")) {
				return classSpecUseWith;
			} else {
				return null;
			}
	}

	public String numValueBeforeFormat = null;

	public String getNumValueBeforeFormat() throws MXException, RemoteException {
		return numValueBeforeFormat;	
	}
}
