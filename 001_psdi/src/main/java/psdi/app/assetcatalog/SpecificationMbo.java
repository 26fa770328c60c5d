package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Locale;

import psdi.app.asset.AssetRemote;
import psdi.app.item.ItemRemote;
import psdi.app.item.ItemSpecRemote;
import psdi.app.location.LocationRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MaxType;

public abstract class SpecificationMbo extends Mbo implements SpecificationMboRemote
{
	public boolean copyValueChanged = false;
	MboRemote maxTable = null;
	public MboRemote oldSpecMarkedUnDeleted = null;
	public String numValueBeforeFormat = null;
	
	MboRemote assetAttributeMbo = null;
	int nextDisplaySequence = -1;

	/**
	 * Constructor:
	 * @param ms the set this Mbo belongs to.
	 * @exception psdi.util.MXException
	 */
	public SpecificationMbo(MboSet ms) throws MXException, RemoteException
	{
		super(ms);
	}

	/**
	 * 1. Check if for this specification a description needs to be generated or not 
	 * 2. This is same as checking if for this 'Object' the 'GenDesc' flag is true or not.
	 * 3. *Note* 'Object' is the MBO to which this Specification belongs. 
	 * @return the classspecusewith Mbo associated with this specification.
	 * @exception psdi.util.MXException
	 */
	public MboRemote canGenerateDesc() throws MXException, RemoteException
	{
		MboRemote classSpecUseWith = getClassSpecUseWith();
		if(classSpecUseWith != null)
		{
			MboSetRemote useWithSet = classSpecUseWith.getThisMboSet();
			useWithSet.setFlag(8L, true);
		}

		if (classSpecUseWith != null && classSpecUseWith.getBoolean("useindesc"))
			return classSpecUseWith;
		else
			return null;
	}

	/**
	 * Need to set the displaySequence number
	 * @exception psdi.util.MXException
	 */
	public void add() throws MXException, RemoteException
	{
		super.add();
		MboRemote classSpecUseWithMbo = ((SpecificationMboSet)getThisMboSet()).getCurrentClassSpecUseWithMbo();
		
		if (classSpecUseWithMbo != null)
		{
			
			if (classSpecUseWithMbo instanceof ClassSpecUseWith)
			{
				// A spec added in the context of a ClassSpecUseWith takes that record's sequence,
				// and nextDisplaySequence is left untouched.
				setValue("displaysequence", classSpecUseWithMbo.getInt("sequence"), 11L);
			}
		}
		else
		{
			int setDisplaySequence = nextDisplaySequence;
			
			if (getThisMboSet().count() == 0) setDisplaySequence = 0;

			// When no sequence has been handed out yet, starts from the highest displaysequence in
			// the set plus one; later adds in the same instance reuse the cached value plus one.
			// An empty set forces the base to 0, so the first spec gets 1 instead of max()+1.
			setDisplaySequence = setDisplaySequence == -1 ? (int) getThisMboSet().max("displaysequence") + 1 : setDisplaySequence + 1;
			
			// when the set is filtered, also take the highest sequence of the unfiltered set into account
			int rawDisplaySequence = 0;
			if (getThisMboSet().hasQbe())
			{
				// Loads a second, unfiltered copy of the same relationship under its own name so
				// the QBE-filtered set is left as it is; it is cleaned up right after its max is
				// read.
				MboSet fullSet = (MboSet)getOwner().getMboSet("$myspecSet",getName().toLowerCase(),getThisMboSet().getRelationship());
				rawDisplaySequence = rawDisplaySequence == 0 ? 
						(int) fullSet.max("displaysequence") + 1 : rawDisplaySequence + 1;
				fullSet.cleanup();
			}
			
			// Takes the larger of the two candidates so a filtered view never reuses a sequence
			// that already exists in the full set. For example, a filtered max of 3 gives 4, but a
			// full-set max of 9 gives 10, so 10 is used and cached.
			if (setDisplaySequence >= rawDisplaySequence)
				nextDisplaySequence = setDisplaySequence;
			else
				nextDisplaySequence = rawDisplaySequence;
			
			setValue("displaysequence", nextDisplaySequence, 11L);
		}
	}

	/**
	 * After the add of this mbo is done 
	 * we need to set all remaining values as needed.
	 */
	public void addDetailInfor(MboRemote wo, MboRemote classspec) throws MXException, RemoteException
	{
		this.setValue("assetattrid", classspec.getString("assetattrid"), 11L);
		this.setValue("classstructureid", classspec.getString("classstructureid"), 11L);
		this.setValue("section", classspec.getString("section"), 11L);
		this.setValue("measureunitid", classspec.getString("measureunitid"), 11L);
    
		// Item specs stop after the shared columns; classspecid and the use-with defaults below
		// apply only to other spec types.
		if (classspec instanceof ItemSpecRemote)
			return;

		this.setValue("classspecid", classspec.getString("classspecid"), NOACCESSCHECK);
		
		AssetCatalogService assetCatService = (AssetCatalogService) ((psdi.server.AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
		MboRemote classSpecUseWith = assetCatService.getClassSpecUseWith(classspec, getString("refobjectname"));

		if (classSpecUseWith != null)
		{
			this.setValue("displaysequence", classSpecUseWith.getLong("sequence"), 11L);
			this.setValue("mandatory", classSpecUseWith.getBoolean("mandatory"), 11L);

			// Also fill in values for regular ClassSpecs, not ItemSpecs
			if (!(classspec instanceof ItemSpecRemote))
			{
				if (!classSpecUseWith.isNull("defaultalnvalue"))
					setValue("alnvalue", classSpecUseWith.getString("defaultalnvalue"), 11L);
				if (!classSpecUseWith.isNull("defaultnumvalue"))
					setValue("numvalue", classSpecUseWith.getDouble("defaultnumvalue"), 10L);
				if (!classSpecUseWith.isNull("defaulttablevalue"))
					setValue("tablevalue", classSpecUseWith.getString("defaulttablevalue"), 11L);
			}
		}
	}

	public void setCopyValueChanged(boolean changed) throws MXException, RemoteException
	{
	}

	/**
	 * Get the DomainId either from the classspec record or asset attribute
	 * @return the domain id for this mbo.
	 */
	public String getDomainId() throws MXException, RemoteException
	{
		MboRemote classSpec = getClassSpecRecord();
		if ((classSpec != null) && !classSpec.isNull("domainid"))
		{
			return classSpec.getString("domainid");
		}
		else if (classSpec == null)
		{
			if (assetAttributeMbo == null)
			{
				getAssetAttributeMbo();
			}
			if (assetAttributeMbo != null)
			{
				if (!assetAttributeMbo.isNull("domainid"))
				{
					return assetAttributeMbo.getString("domainid");
				}
			}
		}
		return null;
	}
  
	/**
	 * get and return the ClassSpec record for this specification
	 * @return ClassSPecMbo.
	 */
	public MboRemote getClassSpecRecord() throws MXException, RemoteException
	{
		MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
		return classSpecSet.getMbo(0);
	}

	public MboRemote getMaxTableDomainObject () throws MXException, RemoteException
	{
		return maxTable;
	}

	public void setMaxTableDomainObject (MboRemote passedDomain) throws MXException, RemoteException
	{
		maxTable = passedDomain;
	}
  
	/**
	 * get and return the MeasureUnitId for this specification
	 * @return MeasureUnitId as a string
	 */
	public String getMeasureUnitId() throws MXException, RemoteException
	{
		MboSetRemote classSpecSet = getMboSet("CLASSSPEC");
		MboRemote classSpec = classSpecSet.getMbo(0);
		classSpecSet.reset();

		if ((classSpec != null) && !classSpec.isNull("measureunitid"))
			return classSpec.getString("measureunitid");
		return null;
	}
      
	/**
	 * getDataType
	 * Get and return the data type of this specification 
	 * @return 'numeric', 'aln', 'date', 'maxtable' data type as string 
	 */
	public String getDataType() throws MXException, RemoteException
	{
		boolean dataTypeChanged = false;
		// For a new spec whose assetattrid was changed, the cached internalDataType belongs to the
		// old attribute and must not be returned.
		if (toBeAdded() && isModified("assetattrid"))
		{
			// the cached data type is stale once the attribute of a new spec changes
			if (!getMboValue("assetattrid").getPreviousValue().asString().equals(getString("assetattrid")))
				dataTypeChanged = true;
		}

		if (!dataTypeChanged && internalDataType != null && !internalDataType.equals(""))
		{
			return internalDataType;
		}
    
		// Check the static cache first
		AssetCatalogService assetCatService = (AssetCatalogService) ((psdi.server.AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
		MboValueInfo siteMV = getThisMboSet().getMboSetInfo().getAttribute("siteid");
		MboValueInfo orgMV = getThisMboSet().getMboSetInfo().getAttribute("orgid");

		String orgID = "";
		String siteID = "";
		if (siteMV != null)

			siteID = getString("siteid");
		if (orgMV != null)
			orgID = getString("orgid");

		// The service-level cache is keyed by attribute, org and site; org and site are empty
		// strings when this object has no such columns.
		String type = assetCatService.getAttributeInternalType(getString("assetattrid"), orgID, siteID);
		if (type != null && !type.equals(""))
		    return type;
    
		MboSetRemote assetattributeSet = getMboSet("ASSETATTRIBUTE");
		MboRemote assetAttribute = null;
		// Zero or one related attribute rows: take the first row, which is null when there are
		// none. With more rows, the class spec's attribute decides, and rows from another org or
		// site are dropped from the set.
		if (assetattributeSet.count() <= 1)
		{
			assetAttribute = assetattributeSet.getMbo(0);
		}
		else
		{
			ClassSpec classSpec = (ClassSpec) getClassSpecRecord();
			if (classSpec != null)
			{
				assetAttribute = classSpec.getAssetAttributeMbo();
				compareAssetAttibutes(assetAttribute, assetattributeSet);
			}
			else
				assetAttribute = assetattributeSet.getMbo(0);
		}

		if (assetAttribute != null)
		{
			assetAttributeMbo = assetAttribute;

			internalDataType = ((AssetAttribute)assetAttribute).getInternalDataType();
			
			assetCatService.setAttributeInternalTye(getString("assetattrid"), orgID, siteID, internalDataType);

			return internalDataType;
		}

		// Falls back to ALN when no asset attribute can be found, so callers always get a non-null
		// type.
		internalDataType = "ALN";
		return internalDataType;
	}

	public void init() throws MXException
	{
		super.init();
		if (!toBeAdded())
		{
			String[] readOnly =
			{ "itemnum", "assetattrid", "classstructureid" };
			setFieldFlag(readOnly, READONLY, true);
		}
	}

	// Decide if the fields readonly properties are to be changed or not
	public void initFieldFlagsOnMbo(String attrName) throws MXException
	{
		// Measure unit stays read-only for DATE attributes. On any error it is made editable
		// instead of being left locked.
		if (attrName.equalsIgnoreCase("measureunitid") && !toBeAdded())
		{
			try
			{
				String datatype = getDataType();
				if (!datatype.equals("DATE"))
				{
					setFieldFlag("measureunitid", READONLY, false);
				}
			}
			catch (Exception e)
			{
				// Just catch any exceptions and make the measureunitid editable
				setFieldFlag("measureunitid", READONLY, false);
			}
		}
		// Zombie objects are skipped because getDataType queries related sets.
		if (toUpdateReadOnly(attrName) && !toBeAdded() && !isZombie())
		{
			try
			{
				setALNOrNUMReadOnly();
			}
			catch (RemoteException re)
			{
			}
		}
	}
	

	public boolean toUpdateReadOnly(String attrName)
	{
		if (attrName.equalsIgnoreCase("numvalue") || attrName.equalsIgnoreCase("alnvalue") || attrName.equalsIgnoreCase("tablevalue")){
			return true;
		}
		return false;
	}


	// Need to set the change by, change date
	public void modify() throws MXException, RemoteException
	{
		psdi.server.AppService appServer = (psdi.server.AppService) getMboServer();
		Date d = (appServer.getMXServer()).getDate();

		setValue("CHANGEDATE", d, 11L);
		setValue("CHANGEBY", getUserInfo().getUserName(), 11L);
	}

	/**
	 * this can be invoked from inside or outside. this method generates the description part for this
	 * specification.
	 * returns
	 *      - null if its not needed to update the description
	 *      - a string if there is a need to update the description
	 */
	public String generateDesc() throws MXException, RemoteException
	{
		// Returns null, meaning there is nothing to add to the description, when the use-with
		// record is missing or not flagged useindesc, when there is no class spec, or when all
		// three values are empty.
		MboRemote classspecUseWith = null;
		classspecUseWith = canGenerateDesc();
		if (classspecUseWith == null)
			return null;

		// first get the classspec
		MboRemote classspec = getClassSpecRecord();
		if (classspec == null)
			return null;
    
		String attributeAbbr = classspec.getString("ATTRDESCPREFIX");
		classspec.getThisMboSet().reset();
    
		String alnvalue = getString("alnvalue");
		String numvalue = getString("numvalue");
		String tableValue = getString("tablevalue");

		if (alnvalue.equals("") && numvalue.equals("") && tableValue.equals(""))
			return null;

		MboSetRemote measureunitSet = getMboSet("$MeasureUnit+" + getString("classstructureid"), "MEASUREUNIT", "measureunitid=:measureunitid");
		String measure = getString("measureunitid");
		String abbr = "";
		if (!measureunitSet.isEmpty())
		{
			MboRemote measureunit = measureunitSet.getMbo(0);
			
			abbr = measureunit.getString("ABBREVIATION");
			if (!abbr.equals(""))
				measure = abbr;
		}
		measureunitSet.reset();
		if (!measure.equals(""))
			measure = " " + measure;
		if (!attributeAbbr.equals(""))
		{
			attributeAbbr = attributeAbbr + " ";
		}
		
		// For example, prefix "DIA", numvalue "10" and unit abbreviation "mm" give "DIA 10 mm".
		// Only the value columns for the data type are editable, so normally just one of the three
		// is non-empty.
		return attributeAbbr + alnvalue + numvalue + tableValue + measure;
	}

	public void notifyDescChange() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();

		// if the owner is an item/asset/location then we need to 'reset' the description BUT only if the
		// description is 'not' readonly.
		if (owner != null
				&& (owner instanceof ItemRemote || owner instanceof AssetRemote || owner instanceof LocationRemote)
				&& !((Mbo) owner).getMboValue("description").isReadOnly())
		{
			// Sets the description to its own value so that the owner's field logic runs again and
			// regenerates it.
			owner.setValue("description", owner.getString("description"));
		}
	}

	/*
	 * Set alnvalue and numvalue field to readonly or not
	 */
	public void setALNOrNUMReadOnly() throws MXException, RemoteException
	{
		String datatype = getDataType();
		// Each value column is read-only unless it matches the data type: ALN uses alnvalue,
		// NUMERIC uses numvalue and MAXTABLE uses tablevalue. DATE leaves only alnvalue editable.
		setFieldFlag("alnvalue", READONLY, (datatype.equals("NUMERIC") || datatype.equals("MAXTABLE")));
		setFieldFlag("numvalue", READONLY, (datatype.equals("ALN") || datatype.equals("MAXTABLE") || datatype.equals("DATE")));
		setFieldFlag("tablevalue", READONLY, (datatype.equals("NUMERIC") || datatype.equals("ALN")|| datatype.equals("DATE")));
	}

	public void appValidate() throws MXException, RemoteException
	{
		super.appValidate();
		if (isNull("alnvalue") && isNull("numvalue") && isNull("tablevalue"))
		{
			MboValueInfo classSpecIDMV = getThisMboSet().getMboSetInfo().getAttribute("classspecid");
			boolean checkMandatory = false;
			if (getBoolean("mandatory"))
			{
				if (classSpecIDMV != null)
				{
					// When this object has a classspecid column, the use-with record is found by
					// class spec. Otherwise it is found through the owner's class structure,
					// attribute and section.
					if (getClassSpecUseWith() != null)
						checkMandatory = true;
				}
				else if (getClassSpecUseWith(getOwner()) != null)
				{
					checkMandatory = true;
				}
			}
			if (checkMandatory)
			{
				String dataType = getDataType();
				MboValue value = null;
				if (dataType.equals("ALN"))
				{
					value = getMboValue("alnvalue");
				}
				else if (dataType.equals("NUMERIC"))
					value = getMboValue("numvalue");
				else
					value = getMboValue("tablevalue");
				String[] param =
				{ value.getColumnTitle(), getString("assetattrid") };
				throw new MXApplicationException("assetcatalog", "valueIsRequired", param);
			}
		}

		// Check if this spec has been deleted previously
		if (oldSpecMarkedUnDeleted != null && !toBeDeleted() && toBeAdded())
		{
			// A new spec that duplicates one marked for deletion is written onto that old record,
			// which is kept, and this new record is then dropped. validateKeyUniqueness skips its
			// check in the same case so this path is reached.
			copyAttributesToOldSpec(oldSpecMarkedUnDeleted);
			// we need to delete this spec because we are able to use the spec marked
			// for deleting
			delete(NOACCESSCHECK); 
		}
		
		// check for duplicate specs in common with the owner
		SpecificationMboSetRemote thisSet = (SpecificationMboSetRemote)getThisMboSet();
		MboRemote owner = getOwner();
		if (owner != null && !(owner instanceof ClassSpecRemote))
			thisSet.checkCommonSpecDuplicates(this);
	}
	
	/**
	 * get the ClassSpecUseWith that is associated with this spec.
	 * @return classSpecUse Mbo
	 */
	public MboRemote getClassSpecUseWith() throws MXException, RemoteException
	{
		MboRemote classSpecUseWithMbo = ((SpecificationMboSet)getThisMboSet()).getCurrentClassSpecUseWithMbo();
		if (classSpecUseWithMbo != null && classSpecUseWithMbo instanceof ClassSpecUseWith)
			return classSpecUseWithMbo;
		
		SqlFormat sqf = new SqlFormat(getUserInfo(), "classspecid = :1 and objectname=:2");

		sqf.setObject(1, "CLASSSPEC", "CLASSSPECID", getString("classspecid"));
		sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", getString("refobjectname"));
		
		MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" +  getString("refobjectname"),"CLASSSPECUSEWITH", sqf.format());
		return classSpecUseSet.getMbo(0);
	}

	/**
	 * get the ClassSpecUseWith that is associated with the given mbo and class spec.
	 * @return classSpecUse Mbo
	 */
	public MboRemote getClassSpecUseWith(MboRemote thisMbo, MboRemote classspec) throws MXException, RemoteException
	{
		MboRemote classSpecUseWithMbo = ((SpecificationMboSet)getThisMboSet()).getCurrentClassSpecUseWithMbo();
		if (classSpecUseWithMbo != null && classSpecUseWithMbo instanceof ClassSpecUseWith)
			return classSpecUseWithMbo;

		String thisObjectName = thisMbo.getName();
		SqlFormat sqf = new SqlFormat(getUserInfo(), "classspecid = :1 and objectname=:2");

		sqf.setObject(1, "CLASSSPEC", "CLASSSPECID", classspec.getString("classspecid"));
		sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", thisObjectName);
		
		MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" + thisObjectName,"CLASSSPECUSEWITH", sqf.format());
		return classSpecUseSet.getMbo(0);
	}

	/**
	 * get the ClassSpecUseWith that is associated with this spec for the given mbo's class structure.
	 * @return classSpecUse Mbo
	 */
	public MboRemote getClassSpecUseWith(MboRemote thisMbo) throws MXException, RemoteException
	{
		if (thisMbo == null)
			return null;
		
		String thisObjectName = thisMbo.getName();
		SqlFormat sqf = new SqlFormat(getUserInfo(), "classstructureid = :1 and objectname=:2 and assetattrid=:3 and (section=:4 or section is null)");

		sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", thisMbo.getString("classstructureid"));
		sqf.setObject(2, "MAXOBJECT", "OBJECTNAME", thisObjectName);
		sqf.setObject(3, "ASSETATTRIBUTE", "ASSETATTRID", getString("assetattrid"));
		sqf.setObject(4, "CLASSSPEC", "SECTION", getString("section"));
		
		MboSetRemote classSpecUseSet = getMboSet("$_getClassSpecUSeWith" + thisObjectName,"CLASSSPECUSEWITH", sqf.format());
		
		if (classSpecUseSet.isEmpty()) return null;
		
		// With exactly one match it is returned and the set is closed. With more matches, the one
		// whose classstructureid, attribute and section all equal this spec's is chosen, or null
		// if none does.
		if (classSpecUseSet.getMbo(1) == null)
		{
			try
			{
				return classSpecUseSet.getMbo(0);
			}
			finally
			{
				classSpecUseSet.close();
			}
		}
			
		MboRemote classSpecUse = null;
		for(int i = 0; i < classSpecUseSet.count(); i++)
		{
			classSpecUse = classSpecUseSet.getMbo(i);
			if (classSpecUse.getString("classstructureid").equals(getString("classstructureid")) &&
					classSpecUse.getString("assetattrid").equals(getString("assetattrid")) &&
					classSpecUse.getString("section").equals(getString("section")))
				return classSpecUse;
		}

		return null;
	}
	
	public void setOldSpecMarkedUndeleted(MboRemote oldSpecUndeleted) throws MXException, RemoteException
	{
		oldSpecMarkedUnDeleted = oldSpecUndeleted;
	}
	private void copyAttributesToOldSpec(MboRemote oldSpecUndeleted) throws MXException, RemoteException
	{
		// copy all the attributes entered by the user onto the spec that is to be undeleted
		oldSpecUndeleted.setValue("classstructureid", getString("classstructureid"), 11L);
		oldSpecUndeleted.setValue("assetattrid", getString("assetattrid"), 11L);
		oldSpecUndeleted.setValue("section", getString("section"), 11L);
		oldSpecUndeleted.setValue("CHANGEDATE", getDate("CHANGEDATE"), 11L);
		oldSpecUndeleted.setValue("CHANGEBY", getString("CHANGEBY"), 11L);
		// now copy all the values so that the spec is the same as the one the user created
		oldSpecUndeleted.setValue("ALNVALUE", getString("ALNVALUE"), 11L);
		// A null numvalue is copied as an explicit null rather than as a number.
		if (!isNull("numvalue"))
			oldSpecUndeleted.setValue("NUMVALUE", getDouble("NUMVALUE"), 10L);
		else
			((Mbo)oldSpecUndeleted).getMboValue("NUMVALUE").setValueNull(11L);
		oldSpecUndeleted.setValue("TABLEVALUE", getString("TABLEVALUE"), 11L);
		oldSpecUndeleted.setValue("MEASUREUNITID", getString("MEASUREUNITID"), 11L);
		oldSpecUndeleted.setValue("DISPLAYSEQUENCE", getString("DISPLAYSEQUENCE"), 11L);
		// DISPLAYSEQUENCE is set twice with the same value; the second call has no further effect.
		oldSpecUndeleted.setValue("DISPLAYSEQUENCE", getString("DISPLAYSEQUENCE"), 11L);
		// update mandatory checkbox
		oldSpecUndeleted.setValue("MANDATORY", getString("MANDATORY"), 11L);

		// add the classspecid if it's valid and exists
		MboValueInfo classSpecMV = getThisMboSet().getMboSetInfo().getAttribute("classspecid");
		if (classSpecMV != null && !isNull("classSpecid"))
			oldSpecUndeleted.setValue("classspecid", getLong("classspecid"), 11L);
	}

	/**
	 * Save the spec, keeping the spec history and the owner's description up to date
	 *
	 */
	public void save() throws MXException, RemoteException
	{
		if (this instanceof SpecHistoryInterface)
		{
			MboRemote owner = getOwner();			
			
			// don't do anything if the owner is to be deleted and is not based on CLASSSPEC
			if (owner != null && owner.toBeDeleted() && !owner.isBasedOn("CLASSSPEC"))
			{
				super.save();
				return;
			}
						
			MboSetRemote specHistSet = ((SpecHistoryInterface)this).getSpecHistory();
			if (toBeAdded())
			{ 
				createSpecHistory(specHistSet);
			}
			else if (!specHistSet.isEmpty())
			{
				if (toBeDeleted()) 
			    {
					((SpecHistoryInterface)this).updateSpecHistory();
			    }
				else if (((SpecHistoryInterface)this).isSpecModified())
				{
					((SpecHistoryInterface)this).updateSpecHistory();
					createSpecHistory(specHistSet);
				}
			}
		}
    
		MboRemote owner = getOwner();
		String ownerName = "";
		if (owner != null)
			ownerName = owner.getName().toUpperCase();
		
		// these owners don't get their description updated here
		if (owner != null
				&& !ownerName.equals("CLASSSPEC")
				&& !ownerName.equals("ITEM")
				&& !owner.isBasedOn("ITEM")
				&& !ownerName.equals("ASSET") 
				&& !ownerName.equals("LOCATIONS")
				&& !ownerName.equals("ASSETFEATURE"))
		{
			updateDesc();
		}

		super.save();
	}
	
	/*
	 * Create a history record for the spec being added
	 */
	private MboRemote createSpecHistory(MboSetRemote specHistSet)
	throws MXException, RemoteException
	{
		MboRemote newHistMbo = specHistSet.add(NOACCESSCHECK);
		newHistMbo.setValue("section", getString("section"),11L);
		newHistMbo.setValue("assetattrid", getString("assetattrid"),11L);
		newHistMbo.setValue("classstructureid", getString("classstructureid"),11L);
		newHistMbo.setValue("alnvalue", getString("alnvalue"),11L);
		newHistMbo.setValue("numvalue", getString("numvalue"),11L);
		newHistMbo.setValue("measureunitid", getString("measureunitid"),11L);
		newHistMbo.setValue("changedate", getString("changedate"),11L);
		newHistMbo.setValue("changeby", getString("changeby"),11L);
		
		return newHistMbo;
	}
	
	public void updateDesc() throws MXException, RemoteException
	{
		// do not update the description if the spec itself is being deleted
		if (toBeDeleted())
			return;

		SpecificationMboSet specSet = (SpecificationMboSet) getThisMboSet();
		// The description is generated once per set; the first spec to save does it for all its
		// siblings.
		if (specSet.wasDescGenerated())
			return;

		// get the 'owner' of this specification
		MboRemote owner = getCorrectOwner();
		if (owner == null)
			return;

		//Check in if description needs to be generated for this owner.
		AssetCatalogService assetCatService = (AssetCatalogService) ((psdi.server.AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
		boolean toGenerateDesc = assetCatService.toGenerateDescForThisObject(owner.getName());
		if(!toGenerateDesc)
			return;

		if (owner.isNull("classstructureid"))
		{
			// need to set the description to null if the classstructure is removed and the classstructure
			// has GENASSETDESC=1
			if (owner.isBasedOn("WORKORDER") || owner.isBasedOn("TICKET"))
			{
				MboValue mbv = ((Mbo)owner).getMboValue("classstructureid");
				String prevClassStructureid = mbv.getInitialValue().asString();
				// The description is cleared only when the class structure was removed in this
				// change and the previous class generated descriptions.
				if (!owner.isNull("description") && mbv.isModified() && !prevClassStructureid.equals(""))
				{
					SqlFormat sqf = new SqlFormat(getUserInfo(), "classstructureid=:1");
					sqf.setObject(1, "CLASSSTRUCTURE", "CLASSSTRUCTUREID", prevClassStructureid);
					MboRemote cls = getMboSet("$INITCLASSSTRUCTUREID_" + getUniqueIDValue(), "CLASSSTRUCTURE", sqf.format()).getMbo(0);
					if (cls != null && cls.getBoolean("GENASSETDESC"))
						owner.setValueNull("description", 11L);
				}
			}
			return;
		}
		
		// now we have the class structure set - now check if this 'owner' is in a state where the desc needs to be generated
		MboSetRemote clsSet = getMboSet("$CLASSSTRUCTUREID_" + getUniqueIDValue(), "CLASSSTRUCTURE", "classstructureid=:classstructureid");
		if (clsSet.isEmpty())
			return;

		ClassStructureRemote classMbo = (ClassStructureRemote) clsSet.getMbo(0);
		AssetCatalogServiceRemote assetService = (AssetCatalogServiceRemote)((psdi.server.AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
		String desc = assetService.generateDescription(classMbo, specSet);
		if (desc != null) {
			try {
				owner.setValue("description", desc, NOACCESSCHECK);
				specSet.setDescGenerated(desc);
			}
			catch (MXException mxe) {
				try {
					mxe.printStackTrace();				
					if (mxe.getErrorGroup().equals("system") && mxe.getErrorKey().equals("maximumlength")) {
						boolean truncateDesc = false;
						// A description that is too long is cut to the column length only if the
						// property for TICKET or WORKORDER is true. Otherwise, or on any other
						// failure, the generated marker is cleared so a later save can try again.
						String truncatePropVal = MXServer.getMXServer().getProperty("mxe.app.assetcat.truncateTooLongDesc." + (owner.isBasedOn("TICKET") ? "TICKET" : "WORKORDER"));
						if (truncatePropVal != null && !truncatePropVal.equals(""))
							truncateDesc = MXFormat.stringToBoolean(truncatePropVal, getUserInfo().getLocale());
						if (truncateDesc) {
							int maxLength = owner.getMboValueData("description").getLength();
							desc = desc.substring(0, maxLength);
							owner.setValue("description", desc, NOACCESSCHECK);
						} else
							specSet.setDescGenerated(null);
					}
					else
						specSet.setDescGenerated(null);
				}
				catch (Exception e) { 
					e.printStackTrace();
					specSet.setDescGenerated(null);
				}
			}
			catch (Exception e) { 
				e.printStackTrace();
				specSet.setDescGenerated(null);
			}
		}
	}

	/**
	 * getCorrectOwner returns the actual owner of this specification. 
	 * If the owner mbo of this specification is not the one referenced by
	 * refobjectid, then the referenced record is returned
	 * @return the MboRemote 
	 */
	public MboRemote getCorrectOwner() throws MXException, RemoteException
	{
		MboRemote owner = getOwner();
		
		if (owner == null)
			return owner;
		
		String uniqueColumn = owner.getUniqueIDName();
		String refobjectId = getString("refobjectid");

		// The spec may hang under a different parent than the record it describes. In that case
		// the record named by refobjectname and refobjectid is loaded and returned, and the result
		// is null if no such record exists.
		if (!owner.getString(uniqueColumn).equals(refobjectId))
		{
			// The "1>2" set fetches no rows; it is used only to learn the unique ID column name of
			// refobjectname.
			MboSetRemote mboSet = getMboSet("$MboSet_" + getString("refobjectname"), getString("refobjectname"), "1>2");
			String actualUniqueIDName = mboSet.getMboSetInfo().getUniqueIDName();
			mboSet.reset();
			String sql = actualUniqueIDName + " =:refobjectid";
			mboSet = getMboSet("$getCorrectOwnerByRefObjectid_" + refobjectId, getString("refobjectname"), sql);
			owner = mboSet.getMbo(0);
		}
		
		return owner;
	}
	
	private void compareAssetAttibutes(MboRemote attrMboFromClassSpec, MboSetRemote attrSetFromSpec) throws MXException, RemoteException
	{
		if (attrMboFromClassSpec != null)
		{
			String orgId = attrMboFromClassSpec.getString("orgid");
			String siteId = attrMboFromClassSpec.getString("siteid");
			
			int count = attrSetFromSpec.count();
			
			// Removes entries while indexing by the original count; getMbo may return null for
			// later indexes, and those are skipped.
			for (int i = 0; i < count; i++)
			{
				MboRemote attrMboFromAssetSpec = attrSetFromSpec.getMbo(i);
				if (attrMboFromAssetSpec != null)
				{
					if (!attrMboFromAssetSpec.getString("orgid").equals(orgId) || !attrMboFromAssetSpec.getString("siteid").equals(siteId))
						attrSetFromSpec.remove(attrMboFromAssetSpec);
				}
			}
		}
	}
	
	public void setValue(String attributeName, String val, long accessModifier) throws MXException, RemoteException
	{
    	
		// Clearing a value column or the unit tells a description-generating owner that its
		// description must be refreshed.
		if ((val == null || val.equals("")) && (attributeName.equalsIgnoreCase("NUMVALUE") || attributeName.equalsIgnoreCase("ALNVALUE")
				|| attributeName.equalsIgnoreCase("TABLEVALUE") || attributeName.equalsIgnoreCase("MEASUREUNITID")))
		{
			if (canGenerateDesc() != null)
				notifyDescChange();
		}
		if (attributeName.equalsIgnoreCase("NUMVALUE"))
		{
			// Keeps the number text exactly as the user typed it in their locale, before the
			// framework parses and formats it.
			numValueBeforeFormat = val;// this keeps the locale string as entered
			MboRemote owner = getOwner();

			// for a new spec of a new owner, values coming with these flags are set without access check again
            if (owner != null && owner.toBeAdded() && toBeAdded())
			{
            	long tempModifier = 11L;
            	if (tempModifier == accessModifier)
            	{
            		super.setValue(attributeName, val, 10L);
            		return;
            	}
			}
            else if (!toBeAdded() && accessModifier == 16L)
 			{
            	if (val != null && val.isEmpty()) val = null;
 				if (val != null)
					setValueNull(attributeName, 11L);
 				super.setValue(attributeName, val, accessModifier);
 				return;
            }
		} else if (attributeName.equalsIgnoreCase("ALNVALUE")) {
			if (!toBeAdded() && accessModifier == 16L)
			{
				if (val != null && val.isEmpty()) val = null;
				if (val != null)
					setValueNull(attributeName, 11L);
				super.setValue(attributeName, val, accessModifier);
				return;
			}
		}
		
		super.setValue(attributeName, val, accessModifier);
	}
	
	public String getNumValueBeforeFormat() throws MXException, RemoteException
	{
		return numValueBeforeFormat;
	}
	
	/**
	 * Skip the key uniqueness check when a previously deleted duplicate spec is reused instead
	 */
	public void validateKeyUniqueness() throws MXException, RemoteException
	{
		// Check if this spec has been deleted previously
		if (oldSpecMarkedUnDeleted != null  && !toBeDeleted() && toBeAdded())
			return; 
		super.validateKeyUniqueness();
	}
	
	public void setAssetAttributeMbo(MboRemote attrMbo) throws MXException, RemoteException
	{
		assetAttributeMbo = attrMbo;
	}
	
	public MboRemote getAssetAttributeMbo() throws MXException, RemoteException
	{
		if (assetAttributeMbo == null)
			assetAttributeMbo = getMboSet("ASSETATTRIBUTE").getMbo(0);
		
		return assetAttributeMbo;
	}
	
	public MboRemote getTableDomainObject(String domainId) throws MXException, RemoteException
	{
		if (domainId != null && !domainId.equals(""))
		{
			SqlFormat sqf = new SqlFormat(this, "domainid=:1");
	  		sqf.setObject(1, "MAXDOMAIN", "DOMAINID", domainId);
	  		MboSetRemote maxTableForDoaminNoOrgSiteSet = getMboSet("$_maxtabledomainNoOrgidSiteId" + domainId, 
	  				"MAXTABLEDOMAIN", sqf.format());
	  		return maxTableForDoaminNoOrgSiteSet.getMbo(0);
		}
		
		return null;
	}
	
	public void undelete() throws MXException, RemoteException
	{
		SpecificationMboSetRemote thisSet = (SpecificationMboSetRemote)getThisMboSet();
		MboRemote owner = getOwner();
		if (owner != null && !(owner instanceof ClassSpecRemote))
			thisSet.checkCommonSpecDuplicates(this);

		super.undelete();
	}
	
	public void setValue(String attributeName, MaxType mboValue, long accessModifier)
	throws MXException, RemoteException
	{
		super.setValue(attributeName, mboValue, accessModifier);
		
		if (attributeName.equalsIgnoreCase("NUMVALUE"))
		{
			// Flag 512 is on only while the string form is set again, so the string overload
			// records the formatted text in numValueBeforeFormat.
			setFieldFlag("numvalue", 512L, true);
			setValue(attributeName, getString("numvalue"), accessModifier);
			setFieldFlag("numvalue", 512L, false);
		}
	}
	
	public MboRemote copy(MboSetRemote mboset, long mboAddFlags) throws MXException, RemoteException
	{
		MboRemote copy = super.copy(mboset, mboAddFlags);
		// The copy gets its read-only value columns from its own data type.
		if (copy != null)
			((SpecificationMbo)copy).setALNOrNUMReadOnly();
		return copy;
	}
	
	// cached internal data type of this spec's asset attribute
	String internalDataType = null;
	
	// false when NUMVALUE was last set by a non-interactive user
	boolean toOverrideScaleMIF = true;
	// the NUMVALUE last set by a non-interactive user
	double valFromMIF = 0.0;

	public void setValue(String attributeName, double val, long accessModifier) throws MXException, RemoteException {
		toOverrideScaleMIF = true;
		valFromMIF = 0.0;
		// For a non-interactive user, the raw number is kept and the scale override is turned off,
		// so the value is not rescaled to the locale.
		if (!getUserInfo().isInteractive() && attributeName.equalsIgnoreCase("NUMVALUE")) {
			toOverrideScaleMIF = false;
			valFromMIF = val;
		} else if (getUserInfo().isInteractive() && attributeName.equalsIgnoreCase("NUMVALUE")) {
			Locale clientLocale = getClientLocale();
			if (clientLocale == null)
				clientLocale = Locale.getDefault();
			NumberFormat fmt = NumberFormat.getInstance(clientLocale);
			if (fmt != null) {
				MboValue numMbv = getMboValue("numvalue");
				int numScale = numMbv.getScale();
				int defScale = fmt.getMaximumFractionDigits();
				// The format keeps at least the column's scale. For example, with scale 4 and a
				// locale default of 3 digits, 1.23456 is shown as 1.2346 instead of 1.235.
				if (numScale > defScale)
					fmt.setMaximumFractionDigits(numScale);
				String localeStr = fmt.format(val);
				numValueBeforeFormat = localeStr;
			} else
				numValueBeforeFormat = val +"";
			// Clears the column first so that setting the same number again still counts as a
			// change.
			setValueNull(attributeName, 11L);
		}
		super.setValue(attributeName, val, accessModifier);
	}

	public boolean toOverrideScaleForMIF() throws MXException, RemoteException {
		return toOverrideScaleMIF;
	}

	public double getNumValueFromMIF() throws MXException, RemoteException {
		return valFromMIF;
	}

}
