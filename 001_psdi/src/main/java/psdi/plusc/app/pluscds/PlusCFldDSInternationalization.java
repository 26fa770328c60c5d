/*
 * Presents a data sheet numeric field, whose name carries a three-character suffix, in the user's
 * locale, and writes user entries back to the stored field of the same name without the suffix.
 * initValue copies the stored value into the display field, swapping decimal separators and
 * lifting READONLY around that write where needed. action converts an entry to the user's locale,
 * formats it to the instrument's input or output precision that checkTypeFormat picks by field
 * group, and writes it to both fields. isDynamicCheck skips that precision formatting for dynamic
 * work order points, and the two editable-field checks decide whether as-found and as-left entry
 * fields on work order rows are opened.
 */
package psdi.plusc.app.pluscds;

import java.rmi.RemoteException;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import psdi.app.workorder.WORemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboValue;
import psdi.plusc.app.pluscds.pluscmobilecommon.PlusCToolKitTOCommon;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Field class that shows and stores numeric data sheet values in the user's locale format.
 * 
 */
public class PlusCFldDSInternationalization extends PlusCFldToleranceUpdate
{	
	/**
	 * Taken once when the object is built, from the value passed to the constructor; init reads
	 * these, while initValue looks the value up again.
	 */
	MboValue mboCurrent=getMboValue();
	MboRemote mboRemote=mboCurrent.getMbo();
	
	/**
	 * Sets field flags through PlusCDSPointManual only when getMyInstr finds an instrument for the
	 * row, then runs the parent init in every case.
	 */
	public void init() throws MXException, RemoteException{
		PlusCDSPointManual pointManual=new PlusCDSPointManual();
		MboRemote instr=getMyInstr(mboRemote);
		if(instr!=null){			
			pointManual.setFieldFlag(mboRemote,mboCurrent,instr);
		}
		super.init();
	}

	public void initValue() throws MXException,RemoteException{
		MboValue mboCurrent=getMboValue();
		MboRemote mboRemote=mboCurrent.getMbo();
		Locale locale= mboRemote.getUserInfo().getLocale();
		boolean setReadOnly=false;
		MboRemote datasheet=null;         
		datasheet = getMboValue().getMbo();
		String fieldName=getMboValue().getName();
		// Drops the last three characters to name the stored field, so the display name must be at
		// least three characters long; for example asfoundinput_np gives asfoundinput.
		String fieldSubs=fieldName.substring(0,fieldName.length()-3);
		String fieldValuePersisted=datasheet.getString(fieldSubs);
		// On work order instrument and point rows, an entry field is opened when the owner's
		// NOADJMADE is false and the plan type's field check allows it; DISCRETE and ANALOG each
		// have their own field list.
		if(datasheet instanceof PlusCWODSInstrRemote || datasheet instanceof PlusCWODSPointRemote){
			if(datasheet.getString("plantype").equals("DISCRETE")&& datasheet.getOwner().getBoolean("NOADJMADE")==false && isDiscretePointEditableFld(fieldName)){
				getMboValue().getMbo().setFieldFlag(fieldName,READONLY,false);
			}
			if(datasheet.getString("plantype").equals("ANALOG")&& datasheet.getOwner().getBoolean("NOADJMADE")==false && isAnalogPointEditableFld(fieldName)  ){
				getMboValue().getMbo().setFieldFlag(fieldName,READONLY,false);
			}
		}
		// When the field is read-only, READONLY is lifted so the write at the end of this method can
		// go through; setReadOnly records that it must be put back.
		if(getMboValue(fieldName).isReadOnly()){
			MboRemote owner=getMboValue().getMbo().getOwner();   
			// Template rows lift READONLY on the whole set, and only while status is APPR on the
			// owner (instrument rows) or on the owner's owner (point rows); work order rows lift
			// it on this one field with no status check.
			if (datasheet instanceof PlusCDSInstrRemote){  
				if(owner!=null ){
					if(owner.getString("status").equalsIgnoreCase("APPR")){
						getMboValue().getMbo().getThisMboSet().setFlag(READONLY, false);   
						setReadOnly=true;
					}
				}
			}else if(datasheet instanceof PlusCDSPointRemote){          	  
				if(owner!=null && owner.getOwner()!=null){
					if (owner.getOwner().getString("status").equalsIgnoreCase("APPR")){
						getMboValue().getMbo().getThisMboSet().setFlag(READONLY, false);   
						setReadOnly=true;
					}
				}
			}else if (datasheet instanceof  PlusCWODSInstrRemote || datasheet instanceof PlusCWODSPointRemote){
				getMboValue().getMbo().setFieldFlag(fieldName,READONLY,false);
				setReadOnly=true;
			}
		}  
		// Swap the stored decimal separator for the one of the user's locale
		DecimalFormatSymbols df=new DecimalFormatSymbols(locale);
        char decimalSeparator=df.getDecimalSeparator();
        // Separators are swapped only when the locale's separator is absent, and only for comma or
        // period locales: with a comma locale 12.5 becomes 12,5, while 12,5 stays as it is; a
        // locale using another separator leaves the text unchanged.
        if(fieldValuePersisted.indexOf(decimalSeparator)==-1){
    		if(decimalSeparator==','){
    			fieldValuePersisted=fieldValuePersisted.replace('.',decimalSeparator);
    		}else if(decimalSeparator=='.'){
    			fieldValuePersisted=fieldValuePersisted.replace(',',decimalSeparator);
    		}   			
    	}        
		// Only the display field is written here; the stored field keeps its original text.
		datasheet.setValue(fieldName,fieldValuePersisted,11L);

		// Puts READONLY back the way it was lifted above: on the set for template rows, or on the
		// field for work order rows.
		if(setReadOnly){ 
			if (getMboValue().getMbo() instanceof PlusCDSInstrRemote ||datasheet instanceof PlusCDSPointRemote){
				getMboValue().getMbo().getThisMboSet().setFlag(READONLY, true);
			}
			if (getMboValue().getMbo() instanceof PlusCWODSInstrRemote || datasheet instanceof PlusCWODSPointRemote){
				getMboValue().getMbo().setFieldFlag(fieldName,READONLY,true);
			}	        					
		}
	}

	public PlusCFldDSInternationalization(MboValue mbovalue) throws MXException
	{
		super(mbovalue);
	}

	public void validate() throws MXException, RemoteException{
		
	}


	/**
	 * Copies the entry into both this field and the stored field, minus its suffix. A null entry
	 * writes "" to both. READONLY on the stored field is cleared first and not restored.
	 */
	public void action() throws MXException, RemoteException
	{
		String fieldName = getMboValue().getName();
		// Stored-field name, with the same three-character suffix dropped as in initValue.
		fieldName = fieldName.substring(0, fieldName.length()-3);
		String strValue = "";
		MboRemote datasheet=getMboValue().getMbo();        
		datasheet = getMboValue().getMbo();
		if(!getMboValue().isNull()){
			// Dynamic work order points are only converted to the user's locale; all other rows
			// are also formatted to the precision checkTypeFormat picks.
			if(isDynamicCheck())
			{	
				strValue= PlusCToolKitTOCommon.convertNumberToRightLocale(getMboValue().getString(), datasheet.getUserInfo().getLocale());
			}
			else
			{	
				try
				{
					strValue= checkTypeFormat(fieldName,PlusCToolKitTOCommon.convertNumberToRightLocale(getMboValue().getString(), datasheet.getUserInfo().getLocale()),datasheet.getUserInfo().getLocale());
				}
				catch(NumberFormatException nfe)
				{	
					throw new MXApplicationException("system", "invalidnumber");
				}
			}
		}
		// Instrument and point rows take the same writes: the display field first, then the stored
		// field once its READONLY is cleared.
		if(getMboValue().getMbo() instanceof PlusCDSInstrRemote || getMboValue().getMbo() instanceof PlusCWODSInstrRemote){            
			datasheet.setValue(getMboValue().getName(),strValue, NOACCESSCHECK);
		    datasheet.setFieldFlag(fieldName,READONLY,false);			
			datasheet.setValue(fieldName,strValue,NOACCESSCHECK);
		}
		if(getMboValue().getMbo() instanceof PlusCDSPointRemote || getMboValue().getMbo() instanceof PlusCWODSPointRemote){
			datasheet.setValue(getMboValue().getName(),strValue, NOACCESSCHECK);
		    datasheet.setFieldFlag(fieldName,READONLY,false);			
			datasheet.setValue(fieldName,strValue,NOACCESSCHECK);
		}

	}


	/**
	 * True only for work order point rows whose owning instrument has CALDYNAMIC set; template
	 * rows and instrument rows always get false.
	 */
	protected boolean isDynamicCheck() throws RemoteException,MXException
	{
		MboRemote mboRemote=getMboValue().getMbo();
		if(mboRemote instanceof PlusCWODSPointRemote)
		{
			PlusCWODSInstrRemote instr=(PlusCWODSInstrRemote)((PlusCWODSPointRemote)mboRemote).getMyInstrOwner();
			return instr.getBoolean("CALDYNAMIC");
		}
		return false;
	}
	public String checkTypeFormat(String fieldName, String value,Locale locale) throws RemoteException,MXException{
		MboValue mboCurrent=getMboValue();
		MboRemote mboRemote=mboCurrent.getMbo();        
		int inputPrecision=0;
		int outputPrecision=0;
		// Point rows take precision from their owner: an instrument owner is read directly, and a
		// work order data sheet owner is read through the first row of its PLUSCWODSINSTR set.
		// mboRemote is left pointing at that owner for the checks below.
		if(mboRemote instanceof PlusCDSPoint || getMboValue().getMbo() instanceof PlusCWODSPoint)
		{
			mboRemote=mboRemote.getOwner();
			if(mboRemote instanceof PlusCDSInstr || getMboValue().getMbo() instanceof PlusCWODSInstr)
			{
				 inputPrecision = mboRemote.getInt("INPUTPRECISION");
		        outputPrecision = mboRemote.getInt("OUTPUTPRECISION");
			}
			else
			{
			    if(mboRemote instanceof PlusCWODS){
			        inputPrecision=mboRemote.getMboSet("PLUSCWODSINSTR").getMbo().getInt("INPUTPRECISION");
			        outputPrecision=mboRemote.getMboSet("PLUSCWODSINSTR").getMbo().getInt("OUTPUTPRECISION");
                }
			}
		}
		// Instrument rows read their own precision; for a point whose owner is an instrument this
		// repeats the read above.
		if(mboRemote instanceof PlusCDSInstr  || mboRemote instanceof PlusCWODSInstr)
		{
			inputPrecision = mboRemote.getInt("INPUTPRECISION");
			outputPrecision = mboRemote.getInt("OUTPUTPRECISION");
		}
		// Except on a data sheet header, a DISCRETE plan type forces output precision to equal
		// input precision; for example input 2 and output 4 both end up 2. For a point, plantype
		// is read from its owner.
		if(! (mboRemote instanceof PlusCDS) && getTranslator().toInternalString("PLUSCDSPLANTYPE",mboRemote.getString("plantype")).equals("DISCRETE"))
		{
			outputPrecision=inputPrecision;
		}
		String valueFormated="";		
		// Input-side values are formatted with input precision.
		if(fieldName.equalsIgnoreCase("INPUTPRECISION")||
				fieldName.equalsIgnoreCase("INSTRCALRANGEFROM")||
				fieldName.equalsIgnoreCase("INSTRCALRANGETO")||
				fieldName.equalsIgnoreCase("RON1LOWERVALUE")||
				fieldName.equalsIgnoreCase("RON1UPPERVALUE")||
				fieldName.equalsIgnoreCase("INPUTVALUE")||
				fieldName.equalsIgnoreCase("SETPOINTVALUE")||
				fieldName.equalsIgnoreCase("RON1LOWER")||
				fieldName.equalsIgnoreCase("PROCESSEUFACTOR")||
				fieldName.equalsIgnoreCase("RON1UPPER")||
				fieldName.equalsIgnoreCase("ASFOUNDINPUT")||
				fieldName.equalsIgnoreCase("ASLEFTINPUT")||
				fieldName.equalsIgnoreCase("ASFOUNDSETPOINT")||
				fieldName.equalsIgnoreCase("ASLEFTSETPOINT")
		)
		{
			valueFormated=PlusCToolKitTOCommon.formatNumberWithMinPrecision(value,inputPrecision,locale,true);                    
		}
		else if(fieldName.equalsIgnoreCase("TOL1LOWERVALUE")||
				fieldName.equalsIgnoreCase("TOL2LOWERVALUE")||
				fieldName.equalsIgnoreCase("TOL3LOWERVALUE")||
				fieldName.equalsIgnoreCase("TOL4LOWERVALUE")||
				fieldName.equalsIgnoreCase("TOL1UPPERVALUE")||
				fieldName.equalsIgnoreCase("TOL2UPPERVALUE")||
				fieldName.equalsIgnoreCase("TOL3UPPERVALUE")||
				fieldName.equalsIgnoreCase("TOL4UPPERVALUE")||
				fieldName.equalsIgnoreCase("TOL1SUMEU")||
				fieldName.equalsIgnoreCase("TOL1SUMREAD")||
				fieldName.equalsIgnoreCase("TOL1SUMSPAN")||
				fieldName.equalsIgnoreCase("TOL1SUMURV")||
				fieldName.equalsIgnoreCase("TOL2SUMEU")||
				fieldName.equalsIgnoreCase("TOL2SUMREAD")||
				fieldName.equalsIgnoreCase("TOL2SUMSPAN")||
				fieldName.equalsIgnoreCase("TOL2SUMURV")||
				fieldName.equalsIgnoreCase("TOL3SUMEU")||
				fieldName.equalsIgnoreCase("TOL3SUMREAD")||
				fieldName.equalsIgnoreCase("TOL3SUMSPAN")||
				fieldName.equalsIgnoreCase("TOL3SUMURV")||
				fieldName.equalsIgnoreCase("TOL4SUMEU")||
				fieldName.equalsIgnoreCase("TOL4SUMREAD")||
				fieldName.equalsIgnoreCase("TOL4SUMSPAN")||
				fieldName.equalsIgnoreCase("TOL4SUMURV")||
				fieldName.equalsIgnoreCase("GUARDBAND")||
				fieldName.equalsIgnoreCase("GBFROM1")||
				fieldName.equalsIgnoreCase("GBFROM2")||
				fieldName.equalsIgnoreCase("GBFROM3")||
				fieldName.equalsIgnoreCase("GBFROM4")||
				fieldName.equalsIgnoreCase("GBTO1")||
				fieldName.equalsIgnoreCase("GBTO2")||
				fieldName.equalsIgnoreCase("GBTO3")||
				fieldName.equalsIgnoreCase("GBTO4"))
		{

			// Tolerance and guard band values follow the row's outputrange flag, using output
			// precision when it is set and input precision otherwise, and pass false as the last
			// argument, unlike the other two groups.
			if(mboRemote.getBoolean("outputrange"))
			{
				valueFormated = PlusCToolKitTOCommon.formatNumberWithMinPrecision(value,outputPrecision,locale,false);
			}
			else
			{
				valueFormated = PlusCToolKitTOCommon.formatNumberWithMinPrecision(value,inputPrecision,locale,false);
			}					
			}
                else if(fieldName.equalsIgnoreCase("INSTROUTRANGEFROM")||
				fieldName.equalsIgnoreCase("INSTROUTRANGETO")||
				fieldName.equalsIgnoreCase("OUTPUTVALUE")||
				fieldName.equalsIgnoreCase("ASFOUNDOUTPUT")|| 
				fieldName.equalsIgnoreCase("ASLEFTOUTPUT")||										
				fieldName.equalsIgnoreCase("tol1lower")||
				fieldName.equalsIgnoreCase("tol1upper")||
				fieldName.equalsIgnoreCase("tol2lower")||		
				fieldName.equalsIgnoreCase("tol2upper")||
				fieldName.equalsIgnoreCase("tol3lower")||
				fieldName.equalsIgnoreCase("tol3upper")||
				fieldName.equalsIgnoreCase("tol4lower")||
				fieldName.equalsIgnoreCase("tol4upper")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL1LOWER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL2LOWER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL3LOWER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL4LOWER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL1UPPER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL2UPPER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL3UPPER")||
				fieldName.equalsIgnoreCase("ASFOUNDTOL4UPPER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL1LOWER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL2LOWER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL3LOWER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL4LOWER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL1UPPER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL2UPPER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL3UPPER")||
				fieldName.equalsIgnoreCase("ASLEFTTOL4UPPER"))
		{
			// Output-side values are formatted with output precision.
			valueFormated = PlusCToolKitTOCommon.formatNumberWithMinPrecision(value,outputPrecision,locale,true);									
		}									



		// A name in none of the three lists leaves valueFormated empty, so it fails here just as a
		// value the formatter cannot read does.
		if(valueFormated.equalsIgnoreCase("")){
			throw new NumberFormatException("empty string");                    		
		}
		return valueFormated;
	}
	
	/**
	 * Only asfoundsetpoint_np and asleftsetpoint_np can be editable; any other name gives false.
	 * For these, the row three owners up must be a work order, whose internal status selects a
	 * WPEDITSETTING row in the same organisation; its PLUSCEDITAFAL decides, and with no work
	 * order or no matching setting the field counts as editable.
	 */
	protected boolean isDiscretePointEditableFld(String fieldName) throws RemoteException,MXException
	{	
		 	String[] discretePointEditableFields = {"asfoundsetpoint_np","asleftsetpoint_np"};
		    for (int i=0; i < discretePointEditableFields.length; i++)
		    {
		        if(fieldName.equalsIgnoreCase(discretePointEditableFields[i]))
		        {
		        	MboRemote woOwner=null;
		        	MboRemote datasheet=getMboValue().getMbo();
		        	 if(datasheet.getOwner()!=null && datasheet.getOwner().getOwner()!=null)
		             {
		                 woOwner = datasheet.getOwner().getOwner().getOwner();
		             }
		        	 if(woOwner!=null &&  woOwner.isBasedOn("WORKORDER"))
		        	 {
		        		 // Only the first matching setting is used; the status goes into the where
		        		 // clause as literal text, while orgid is bound from the row.
		        		 MboRemote editSetting = datasheet.getMboSet("$lookupSettings", "WPEDITSETTING", "orgid = :orgid and status = '" + ((WORemote)woOwner).getInternalStatus() + "'").getMbo(0);
		        		 if (editSetting != null)
		        		 {
		        			 return editSetting.getBoolean("PLUSCEDITAFAL");
		        		 }
		        	 }
		        return true;
		        }
                          
        }
        return false;  
	}
	/**
	 * Same rule as isDiscretePointEditableFld, applied to the four analog input and output entry
	 * fields.
	 */
	protected boolean isAnalogPointEditableFld(String fieldName) throws RemoteException,MXException
	{	
		 	String[] analogPointEditableFields = {"asfoundinput_np","asleftinput_np","asfoundoutput_np","asleftoutput_np"};
		    for (int i=0; i < analogPointEditableFields.length; i++)
		    {
		        if(fieldName.equalsIgnoreCase(analogPointEditableFields[i]))
		        {
		        	MboRemote woOwner=null;
		        	MboRemote datasheet=getMboValue().getMbo();
		        	 if(datasheet.getOwner()!=null && datasheet.getOwner().getOwner()!=null)
		             {
		                 woOwner = datasheet.getOwner().getOwner().getOwner();
		             }
		        	 if(woOwner!=null &&  woOwner.isBasedOn("WORKORDER"))
		        	 {
		        		 MboRemote editSetting = datasheet.getMboSet("$lookupSettings", "WPEDITSETTING", "orgid = :orgid and status = '" + ((WORemote)woOwner).getInternalStatus() + "'").getMbo(0);
		        		 if (editSetting != null)
		        		 {
		        			 return editSetting.getBoolean("PLUSCEDITAFAL");
		        		 }
		        	 }
		        return true;
		        }
                           
        }
        return false;  
	}

}
