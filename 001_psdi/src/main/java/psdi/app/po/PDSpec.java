package psdi.app.po;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;

import psdi.app.assetcatalog.AssetCatalogService;
import psdi.app.assetcatalog.ClassStructureRemote;
import psdi.app.assetcatalog.SpecificationMbo;
import psdi.app.assetcatalog.SpecificationMboSet;
import psdi.app.invoice.InvoiceLine;
import psdi.app.item.ItemSpecRemote;
import psdi.app.mr.MRLine;
import psdi.app.pr.PRLine;
import psdi.app.rfq.RFQLine;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;

/**
 * Specification rows attached to MR, PO, PR, RFQ and invoice lines. Each one records the header
 * id, the line id, the object name, the line number and the item of its line.
 */
public class PDSpec extends SpecificationMbo implements PDSpecRemote{
	
	/**
	 * A static set shared by every instance. It is filled once, on the first call to
	 * skipCopyField.
	 */
	private static HashSet skipFieldCopy = new HashSet();
	private static boolean isHashSetLoaded = false;
	public PDSpec(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}

	public void add() throws MXException, RemoteException
	{
		MboRemote owningMbo = getOwner();
		// The header is the owner of the owning line. Line details are set only when a header
		// exists and the owner is one of the listed line types.
		MboRemote owner = owningMbo.getOwner();
		
		if ((owner!=null) && ((owningMbo instanceof MRLine) || (owningMbo instanceof POLine) || (owningMbo instanceof PRLine)
				|| (owningMbo instanceof RFQLine) || (owningMbo instanceof InvoiceLine)))
		{
			// Setting owner information
			this.setValue("pdownerid", owner.getLong(owner.getUniqueIDName()),11L);
			
			// Setting mbo line information
			this.setValue("refobjectid", owningMbo.getLong(owningMbo.getUniqueIDName()),11L);
			this.setValue("refobjectname", owningMbo.getName(), 11L);
			
			// Setting line number
		    AssetCatalogService assetCatService = (AssetCatalogService) ((AppService)((Mbo)owningMbo).getMboServer()).getMXServer().lookup("ASSETCATALOG");
			String baseObjectName = assetCatService.getCorrectObjectName(owningMbo);
			// The line-number column is the base object name plus "num". The asset catalog service
			// supplies the base name, so the same code works for each line type.
			this.setValue("refobjectlinenum", owningMbo.getString(baseObjectName+"num"),11L);

			// Setting item number
			this.setValue("itemnum", owningMbo.getString("itemnum"), 11L);
		}
		
		Date systemDate = ((AppService)getMboServer()).getMXServer().getDate();
		this.setValue("CHANGEDATE" , systemDate, 11L );
		this.setValue("CHANGEBY" , getUserInfo().getUserName(), 11L );
	}
	
	public void addDetailInfor(MboRemote mbo, MboRemote classspec) throws MXException, RemoteException
	{
		super.addDetailInfor(mbo, classspec);
		MboRemote owner = mbo.getOwner();
		if((mbo!=null) && ((mbo instanceof POLine) || (mbo instanceof PRLine)
			|| (mbo instanceof RFQLine) || (mbo instanceof InvoiceLine) || (mbo instanceof MRLine))){
			
			// Kept so that getCorrectOwner can return this line while the new spec has no owner of
			// its own.
			lineOwner = mbo;
			// Setting owner information
			this.setValue("pdownerid", owner.getLong(owner.getUniqueIDName()),11L);
			
			// Setting mbo line information
			this.setValue("refobjectid", mbo.getLong(mbo.getUniqueIDName()),11L);
			this.setValue("refobjectname", mbo.getName(), 11L);
			
			// Setting classstructureid orgid and siteid
			this.setValue("classstructureid", mbo.getString("classstructureid"), 11L);
			this.setValue("orgid", mbo.getString("orgid"), 11L);
			this.setValue("siteid", mbo.getString("siteid"), 11L);
			
			// Setting line number
		    AssetCatalogService assetCatService = (AssetCatalogService) ((AppService)((Mbo)mbo).getMboServer()).getMXServer().lookup("ASSETCATALOG");
			String baseObjectName = assetCatService.getCorrectObjectName(mbo);
			this.setValue("refobjectlinenum", mbo.getString(baseObjectName+"num"),11L);

			// Setting item number
			this.setValue("itemnum", mbo.getString("itemnum"), 11L);
		}
		
		if (classspec instanceof ItemSpecRemote)
		{
			this.setValue("displaysequence", classspec.getInt("displaysequence"), 11L);
			this.setValue("mandatory" , classspec.getBoolean("mandatory"), 11L);
			
			//Setting classspecid
			MboRemote realClassSpec = classspec.getMboSet("CLASSSPEC").getMbo(0);
			if (realClassSpec != null)
			{
				this.setValue("classspecid", realClassSpec.getLong("classspecid"), 11L);
			}

			//basicly, a PRSpec will only have one value in the alnvalue,numvalue and tablevalue, so we will copy it
			if (!classspec.isNull("alnvalue"))
			{
				this.setValue("alnvalue",classspec.getString("alnvalue"),11L);
			}
			if (!classspec.isNull("numvalue"))
			{
				this.setValue("numvalue",classspec.getDouble("numvalue"),10L);
			}
			if (!classspec.isNull("tablevalue"))
			{
				this.setValue("tablevalue",classspec.getString("tablevalue"),11L);
			}

		}else
		{
			// Without an item spec, the sequence and mandatory flag come from the class spec
			// use-with row, when one exists.
			MboRemote classSpecUseWith = getClassSpecUseWith();
			if (classSpecUseWith != null)
			{
				this.setValue("displaysequence", classSpecUseWith.getInt("sequence"), 11L);
				this.setValue("mandatory" , classSpecUseWith.getBoolean("mandatory"), 11L);
			}
		}
	}
	
	// load the skipFieldCopy hashset
	private static void loadSkipFieldCopyHashSet() throws MXException, RemoteException
	{
		// The flag is set before the adds. The listed fields describe the owning line, so a copied
		// spec keeps its new owner's values instead of the source's.
		isHashSetLoaded=true;
		skipFieldCopy.add("PDOWNERID");
		skipFieldCopy.add("REFOBJECTID");
		skipFieldCopy.add("REFOBJECTNAME");
		skipFieldCopy.add("CHANGEDATE");
		skipFieldCopy.add("CHANGEBY");
		skipFieldCopy.add("REFOBJECTLINENUM");
		skipFieldCopy.add("ITEMNUM");
	}
	
	protected boolean skipCopyField (MboValueInfo mvi) throws RemoteException, MXException
	{
		 if (!isHashSetLoaded) loadSkipFieldCopyHashSet();
		 
		 String fieldName = mvi.getName();
		 // A plain set lookup on the attribute name, so names must match the entries above
		 // exactly.
		 return skipFieldCopy.contains(fieldName);
	}

	public void updateDesc() throws MXException, RemoteException {
		int index = 0;
		StringBuffer str = new StringBuffer("");
		String delimiter = null;
		SpecificationMbo specMbo = null;
		// Returns without change for a deleted spec, a set whose description was already
		// generated, a missing owner, an object type not configured for generation, or an owner
		// with an empty class.
		if (toBeDeleted())
			return;

		SpecificationMboSet specSet = (SpecificationMboSet) getThisMboSet();
		if (specSet.wasDescGenerated())
			return;

		MboRemote owner = getCorrectOwner();
		if (owner == null)
			return;
        
		// Only generate description if the object type requires it
        AssetCatalogService assetCatService = (AssetCatalogService) ((AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
	    boolean toGenerateDesc = assetCatService.toGenerateDescForThisObject(owner.getName());
		if (!toGenerateDesc)
			return;
		
		MboValueInfo classMV = owner.getThisMboSet().getMboSetInfo().getAttribute("CLASSSTRUCTUREID");
		if (classMV != null && owner.isNull("classstructureid"))
			return;

		MboSetRemote clsSet = getMboSet(
				"$CLASSSTRUCTUREID_" + getUniqueIDValue(), "CLASSSTRUCTURE",
				"classstructureid=:classstructureid");
		if (clsSet.isEmpty())
			return;

		// sort the specs by owner's line number
		MboRemote specMboByLineArray[] = sortThisSetByRefObjectLineNum(specSet);
		
		int arrayLen = specMboByLineArray.length;
		while (arrayLen > 0 && specMboByLineArray[arrayLen - 1] == null)
			arrayLen--;
		
		// variables for the sorted spec set
		int previousLineNum = -999;
		MboRemote previousOwner = null;
		String previousClassDesc = null;
		String currString;
		
		String descClass = "";
		// Get delimiter in the same way as asset
		AssetCatalogService assetServ = (AssetCatalogService) ((AppService)getMboServer()).getMXServer().lookup("ASSETCATALOG");
		delimiter = assetServ.getDescDelimiter(false);				
		
		// handle the sorted spec array
		while (index < arrayLen) 
		{
			specMbo = (SpecificationMbo) specMboByLineArray[index];
			index++;
			// empty slots at the array end
			if (specMbo == null)
				continue;
			
			// if line number is changed, then set the previous spec mbo of the same line number.
			if ((previousLineNum != -999) && (previousLineNum != specMbo.getInt("REFOBJECTLINENUM")))
			{
				// build string
				if (previousOwner != null && previousClassDesc != null)
				{
					StringBuffer temp = new StringBuffer("");
					temp.append(previousClassDesc);
					// The text is built as class description, delimiter, then the joined spec
					// descriptions. Example: class "A" with specs "x" and "y" gives A, x, y around
					// the delimiter. The delimiter after the class is left out when the class
					// description is empty.
					if ((str.toString()!=null) && (!str.toString().equals("")))
					{
						//if the previousclassdesc is "", we don't need that delimiter again
						if (!(previousClassDesc.equals("")))
							temp.append(delimiter);
						temp.append(str.toString());
					}
					if (temp.toString() != null && !temp.toString().equals(""))
					{
						try {
							previousOwner.setValue("description", temp.toString(), NOACCESSCHECK);
						}catch(Exception e)
						{
							// reset the flag so the description can be generated again
							specSet.setDescGenerated(null);
						}
					}
				}
				
				// reset str
				str = new StringBuffer("");
			}
			
			// set these variables for next spec used.
			previousLineNum = specMbo.getInt("REFOBJECTLINENUM");
			previousOwner = specMbo.getCorrectOwner();
			
			ClassStructureRemote classStructMbo = (ClassStructureRemote) specMbo.getMboSet("CLASSSTRUCTURE").getMbo(0);
			if (classStructMbo == null)
			{
				previousClassDesc = null;
				continue;
			}else descClass = classStructMbo.genClassstructureDesc();
			if (descClass == null)
			{
				previousClassDesc = descClass;
				continue;
			}
			
			previousClassDesc = descClass;
			
			// add the spec desc to the further top desc
			currString = specMbo.generateDesc();
			// A spec with no text is skipped, unless it is the last entry, which must still reach
			// the final write below.
			if (currString == null && index < arrayLen)
				continue;
			if (currString != null)
			{
				if (!str.toString().equals(""))
					str.append(delimiter);
				str.append(currString);
			}
			
			// this condition makes sure that the last spec line of all will add the last string
			if (index == arrayLen)
			{
				// Marks the set as done, so later calls return early.
				specSet.setDescGenerated(str.toString());
				
				StringBuffer temp = new StringBuffer("");
				temp.append(descClass);
				if ((str.toString()!=null) && (!str.toString().equals("")))
				{
					//if the descClass is "", we don't need that delimiter again
					if (!(descClass.equals("")))
						temp.append(delimiter);
					temp.append(str.toString());
				}
				if (temp.toString() != null && !temp.toString().equals(""))
				{
					try {
						previousOwner.setValue("description", temp.toString(), NOACCESSCHECK);
					}catch(Exception e)
					{
						// reset the flag so the description can be generated again
						specSet.setDescGenerated(null);
					}
				}
			}
		}
		   
	}
	
	// sort the specs by owner's line number 
	public MboRemote[] sortThisSetByRefObjectLineNum (MboSetRemote thisSet) throws MXException, RemoteException
    {
        int count = thisSet.count();
        MboRemote[] mboArray = new MboRemote[count];
        MboRemote specMbo = null;
        int arrayIndex = 0;
        // Load set into array
        for (int i=0; i < count; i++)
        {
        	specMbo = thisSet.getMbo(i);
        	if (specMbo==null)
        		break;
        	if (!specMbo.toBeDeleted())
        	{        		
        		mboArray[arrayIndex] = thisSet.getMbo(i);
        		arrayIndex++;
        	}
        }
          
        // Bubble sort
        MboRemote spec = null;
        MboRemote nextSpec = null;
        int arrayLen = mboArray.length;
        // Sorts ascending by REFOBJECTLINENUM. A null ends the inner pass; nulls occur only at the
        // tail, because the loop above fills the array from the front.
        for (int outer=1; outer<arrayLen; outer++) {
        	for (int inner=0; inner<(arrayLen-outer); inner++) {
        		spec = mboArray[inner];
        		if (spec == null)
        			continue;
        		nextSpec = mboArray[inner+1];
        		if (nextSpec == null)
        			break;
        		
        		int refObjectLineNum = spec.getInt("REFOBJECTLINENUM");
        		int nextrefObjectLineNum = nextSpec.getInt("REFOBJECTLINENUM");

        		if( refObjectLineNum > nextrefObjectLineNum) {
        			mboArray[inner] = nextSpec;
        			mboArray[inner+1] = spec;
        		}
        	}
        }
        
        return mboArray;
    }
	
	// line set in addDetailInfor, used as owner while the new spec has no owner of its own
	MboRemote lineOwner = null;
	public MboRemote getCorrectOwner() throws MXException, RemoteException {
		MboRemote owner =  super.getCorrectOwner();
		// Falls back to lineOwner only for a new spec that has an owner but got none from the
		// superclass.
		if (owner == null && toBeAdded() && getOwner() != null)
		{
			if (lineOwner != null)
				owner = lineOwner;
		}
			
		
		return owner;
		
	}
	
	public void appValidate() throws MXException, RemoteException {
		super.appValidate();

		//no value and not mandatory on the spec itself: check whether the class spec use-with requires a value
		if ((isNull("alnvalue")) && (isNull("numvalue")) && (isNull("tablevalue")) && (!getBoolean("mandatory"))) {
			
			int furtherCheck = 0;
	        try {
		        // A property value of 1 turns on the use-with check. A missing, empty or
		        // unparseable value leaves it at 0, which means off.
		        String furtherCheckStr = MXServer.getMXServer().getProperty("mxe.app.assetcat.mandatoryPerClassSpecUseWith");
				if (furtherCheckStr != null && !furtherCheckStr.equals("")) {
					furtherCheck = MXFormat.stringToInt(furtherCheckStr);
				}
	        } catch (Exception pSvc) {
	        	furtherCheck = 0;
	        }
			
	        if (furtherCheck == 1) {
	        	// check class spec
	        	MboRemote classSpecWith = getClassSpecUseWith();
	        	if (classSpecWith != null && classSpecWith.getBoolean("mandatory")) {
	    			// The error names the value column that matches the data type. Any type other
	    			// than ALN or NUMERIC reports tablevalue.
	    			String dataType = getDataType();
	    			MboValue value = null;
	    			if (dataType.equals("ALN")) {
	    				value = getMboValue("alnvalue");
	    			} else if (dataType.equals("NUMERIC")) {
	    				value = getMboValue("numvalue");
	    			} else {
	    				value = getMboValue("tablevalue");
	    			}

	    			String[] param = {value.getColumnTitle(),getString("assetattrid")};
	         		throw new MXApplicationException("assetcatalog", "valueIsRequired", param);
	        	}
	        }
		}
	}


}
