/*
 * Builds a SQL-style expression in this non-persistent record's USERSQL attribute, one token at a
 * time, then checks it. Each button-style setter sends a fixed operator, function template or
 * colon-prefixed variable to updateExpressionBuffer, which adds it to the current text. Attribute
 * tokens come from setNodeValue, which looks up a MAXATTRIBUTE record by unique id and writes the
 * name with a colon, without one, or as a subselect when the owning set has subselects on. The
 * target object name comes from the set's tree object and falls back to the owner's expobject
 * value. validateExpression then sends the text to a custom-class check, the workflow parser or
 * ExpressionBuilderFormat. The colonize and workflowparser flags are instance state read by later
 * appends and by validation, so they must be set before the tokens or checks they affect.
 */
package psdi.common.expbuilder;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.app.assetcatalog.ClassStructure;
import psdi.app.assetcatalog.ClassStructureSet;
import psdi.app.configure.MaxAttributeSetRemote;
import psdi.common.parse.ParseException;
import psdi.common.parse.ParserServiceRemote;
import psdi.mbo.HierarchicalMboRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.NonPersistentMbo;
import psdi.mbo.RelationInfo;
import psdi.mbo.SqlFormat;
import psdi.mbo.SqlFormatRelationship;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The hierarchical interface is implemented, but isTop, hasChildren and hasParents each return
 * false, so this record acts as a single flat node.
 */
public class ExpressionBuilder extends NonPersistentMbo implements ExpressionBuilderRemote, HierarchicalMboRemote
{
	//key - objectname    value - Hashmap of <key - attributename      value - attributetitle>
	HashMap relationshipTree = new HashMap(); 
	/**
	 * init fills this through getOwnerMboName and getTreeObjectName returns it, while the
	 * validation and subselect methods read the set's own getTreeObject instead.
	 */
	String treeObject = ""; //name of the tree object, set in init()
	
	/**
	 * Starts true, so attribute names and CLASSSTRUCTUREID get a leading colon (for example
	 * :status instead of status) unless setColonize(false) is called first.
	 */
	private boolean colonize = true;
	/**
	 * Starts false, so validateExpression uses the formatter and setClassification writes the
	 * ancestor subselect until setWorkFlowParser(true) is called.
	 */
	private boolean workflowparser = false;
	
		
	public ExpressionBuilder(MboSet ms) throws MXException, RemoteException {
		super(ms);
	}
	
	//this setting determines whether expressions are validated with the workflow parser
	//or with the expression builder formatter
	public void setWorkFlowParser(boolean flag) throws MXException, RemoteException
	{
		workflowparser = flag;
	}
	
	public boolean isWorkFlowParserOn() throws MXException, RemoteException
	{
		return workflowparser;
	}
	
	public void setColonize(boolean flag) throws  MXException, RemoteException
	{
		colonize = flag;
	}
	
	public boolean getColonize() throws MXException, RemoteException
	{
		return colonize;
	}
	
	/**
	 * Keyword tokens carry a trailing space and operators such as = do not, but
	 * updateExpressionBuffer still puts one space before every token it adds.
	 */
	public void setValueAND() throws MXException, RemoteException {
		updateExpressionBuffer("and ");
	}
	
	public void setValueOR() throws MXException, RemoteException {
		updateExpressionBuffer("or ");
	}
	public void setValueNOT() throws MXException, RemoteException {
		updateExpressionBuffer("not ");
	}
	public void setValueLIKE() throws MXException, RemoteException {
		updateExpressionBuffer("like ");
	}
	public void setValueIN() throws MXException, RemoteException {
		// Inserts an IN template with two empty quoted slots, which the user edits by hand in the
		// text.
		updateExpressionBuffer("in('','' )");
	}
	public void setValueOPENPAREN() throws MXException, RemoteException {
		updateExpressionBuffer("( ");
	}
	public void setValueCLOSEPAREN() throws MXException, RemoteException {
		updateExpressionBuffer(")");
	}
	public void setValueNULL() throws MXException, RemoteException {
		updateExpressionBuffer("is null ");
	}
	public void setValueNOTNULL() throws MXException, RemoteException {
		updateExpressionBuffer("is not null ");
	}
	public void setValueBETWEEN() throws MXException, RemoteException {
		// The BETWEEN template leaves blank room for both bounds around the and.
		updateExpressionBuffer("between   and ");
	}
	public void setValueEQUALTO() throws MXException, RemoteException {
		updateExpressionBuffer("=");
	}
	public void setValueNOTEQUALTO() throws MXException, RemoteException {
		updateExpressionBuffer("<>");
	}
	public void setValueLESSERTHAN() throws MXException, RemoteException {
		updateExpressionBuffer("<");
	}
	public void setValueGREATERTHAN() throws MXException, RemoteException {
		updateExpressionBuffer(">");
	}
	public void setValueLESSEREQUAL() throws MXException, RemoteException {
		updateExpressionBuffer("<=");
	}
	public void setValueGREATEREQUAL() throws MXException, RemoteException {
		updateExpressionBuffer(">=");
	}
	public void setValueMIN() throws MXException, RemoteException {
		// Function templates leave a space inside the parentheses where the argument is to be
		// typed.
		updateExpressionBuffer("min( )");
	}
	public void setValueMAX() throws MXException, RemoteException {
		updateExpressionBuffer("max( )");
	}
	public void setValueAVG() throws MXException, RemoteException {
		updateExpressionBuffer("avg( )");
	}
	public void setValuePERIOD() throws MXException, RemoteException {
		updateExpressionBuffer(".");     
	}
	public void setValuePLUS() throws MXException, RemoteException {
		updateExpressionBuffer("+");
	}
	public void setValueMINUS() throws MXException, RemoteException {
		updateExpressionBuffer("-");
	}
	public void setValueDIVIDE() throws MXException, RemoteException {
		updateExpressionBuffer("/");
	}
	public void setValueMULTIPLY() throws MXException, RemoteException {
		updateExpressionBuffer("*");
	}
	public void setValueSQRT() throws MXException, RemoteException {
		updateExpressionBuffer("sqrt( )");
	}
	public void setValueEXPONENT() throws MXException, RemoteException {
		updateExpressionBuffer("exp( )");
	}
	public void setValueSTDDEV() throws MXException, RemoteException {
		updateExpressionBuffer("stddev( )");
	}
	public void setValueDATE() throws MXException, RemoteException {
		// These :&NAME& tokens always carry their colon, whatever the colonize flag says.
		updateExpressionBuffer(":&DATE&");
	}
	public void setValueDATETIME() throws MXException, RemoteException {
		updateExpressionBuffer(":&DATETIME&");
	}
	
	public void setPopUpDate(Date selectedDate) throws MXException, RemoteException {
		// The date is written as a timestamp literal, which the database reads in any locale.
		updateExpressionBuffer(SqlFormat.getDateFunction(selectedDate));
	}
	
	public void setValueYES() throws MXException, RemoteException {
		updateExpressionBuffer(":yes");
	}
	public void setValueNO() throws MXException, RemoteException {
		updateExpressionBuffer(":no");
	}
	public void setValueUSER() throws MXException, RemoteException {
		updateExpressionBuffer(":&USERNAME&");
	}
	public void setValuePERSON() throws MXException, RemoteException {
		updateExpressionBuffer(":&PERSONID&");
	}
	public void setValueOWNER() throws MXException, RemoteException {
		updateExpressionBuffer(":&OWNER&");
	}
	public void setValueOWNERNAME() throws MXException, RemoteException {
		updateExpressionBuffer(":&OWNERNAME&");
	}
	public void setValueAPPNAME() throws MXException, RemoteException {
		updateExpressionBuffer(":&APPNAME&");
	}
	public void setValueHOSTNAME() throws MXException, RemoteException {
		updateExpressionBuffer(":&HOSTNAME&");
	}

	public void setValueSEQUENCE() throws MXException, RemoteException {
		updateExpressionBuffer(":&SEQUENCE&");
	}
	public void setValueUNIQUEID() throws MXException, RemoteException {
		updateExpressionBuffer(":&UNIQUEID&");
	}
	public void setValueMBONAME() throws MXException, RemoteException {
		updateExpressionBuffer(":&MBONAME&");
	}

	
	//setClassification directly writes the CLASSSTRUCTURE relation into the datafield, bypassing the parser
	public void setClassification() throws MXException, RemoteException
	{
		String mysql = ""; 
		  
	    // Nothing is appended when the EXPCLASST relationship returns no records.
	    ClassStructureSet css = (ClassStructureSet) getMboSet("EXPCLASST");

	    if (!css.isEmpty()) 
	    {
			int count = css.count();
			mysql = (getColonize() ? " :CLASSSTRUCTUREID IN (" : " CLASSSTRUCTUREID IN (");

			// In workflow mode every classification id in the set is quoted into an IN list; with
			// ids A and B and colonize on, the text is " :CLASSSTRUCTUREID IN ('A','B')", since
			// each id gets an opening quote, all but the last get "'," and the list ends with
			// "')".
			if (isWorkFlowParserOn()) {
					
				StringBuffer sqlbuf = new StringBuffer(); 
				sqlbuf.append(mysql);
					for (int i = 0; i < count; i++) {
					ClassStructure cs = (ClassStructure) css.getMbo(i);
					String csid = cs.getString("classstructureid");
					sqlbuf.append("'");
					sqlbuf.append(csid);
					if (i != (count -1 )) //The last element does not have a comma, 
										  //but the other ones do 
						sqlbuf.append("',");
	
				}
				sqlbuf.append("')");
				updateExpressionBuffer(sqlbuf.toString());
			} else {
					
				// Outside workflow mode only this record's own classstructureid is used, and the
				// list becomes a subselect of the classifications whose ancestor equals it, so the
				// EXPCLASST records serve only as the non-empty check.
				String csid = getString("classstructureid");
				mysql = mysql + "select classstructureid from classancestor where ancestor='" + csid + "')";
				updateExpressionBuffer(mysql);
			}
	    }
	}
	
	
	/**
	 * Adds newexp to USERSQL with one space before it unless USERSQL is empty; for example
	 * "status" plus "=" gives "status =". Each token writer here goes through this method, and it
	 * only appends, never removes or replaces text.
	 */
	private void updateExpressionBuffer (String newexp) throws MXException, RemoteException 	{
		String curExp = getString("USERSQL");
		curExp = (curExp.length() > 0 ? curExp.concat(" ").concat(newexp) : newexp);
		setValue("USERSQL" ,curExp);
	}
	
	/**
	 * Looks up the PARSER service, resolves the object name, and parses USERSQL against a zombie
	 * record taken from a new set of that object.
	 */
	public void validateWithWFParser( ) throws MXException, RemoteException 
	{
		String expression = "";
		ParserServiceRemote parserService = 
			(ParserServiceRemote) MXServer.getMXServer().lookup("PARSER");
		
		String objName = "";  	  
		objName = ((ExpressionBuilderSetRemote)getThisMboSet()).getTreeObject();
	  
	
		//just in case, it is not set, lets get the value of the expobject variable of the calling page 
		if  (objName == ""  || objName == null)  
		{
			// expobject is read only when the owner defines that attribute; otherwise objName
			// becomes null and the next check throws TextExpNeedObjectName.
			MboValueInfoStatic mis = getOwner().getMboValueInfoStatic("expobject");
			objName = (mis!=null?getOwner().getString("expobject"):null);  	  
	     }	  
			
	     if  (objName == ""  || objName == null)  
		 {
	    	 throw new MXApplicationException("expbuilder", "TextExpNeedObjectName");
		 } else {  
	     expression = getString("USERSQL");
	     MboSetRemote mboset = getMboServer().getMboSet(objName, getUserInfo());
	     MboRemote mbo = mboset.getZombie();
         // A ParseException is rethrown unchanged, so parse errors reach the caller as they are.
         try {

        		 parserService.parse(expression, mbo);
        		 
	         }
	         catch (ParseException p) {
	        	 	   
	        	 throw p;
	         }
	      }
	      
	}
	
	/**
	 * When iscustomclass is set, USERSQL is treated as a Java class name, not an expression;
	 * otherwise the workflow flag picks the parser or the formatter. Failure is reported only by
	 * exception, never by a return value.
	 */
	public void validateExpression() throws RemoteException, MXException, SQLException {
		
		  String expression = getString("USERSQL");
		  
		  if (getBoolean("iscustomclass"))
		  {
			  validateCustomClass(expression);
			  
		  } else {		  
		  		  
			  if (isWorkFlowParserOn()) {
				  validateWithWFParser();
			  } else {
				  validateWithExpBldFormatter();
			  }
		  }
	}
	
	public void validateWithExpBldFormatter( ) throws RemoteException, MXException, SQLException 
	  {
		 
		String objName = "";
	  
		objName = ((ExpressionBuilderSetRemote)getThisMboSet()).getTreeObject();
		  
	  
		//just in case, it is not set, lets get the value of the expobject variable of the calling page 
		if  (objName == ""  || objName == null)  
		{
			objName = getOwner().getString("expobject");
		}	
			
		if  (objName == null || objName.equals(""))  
		{
	    	 throw new MXApplicationException("expbuilder", "TextExpNeedObjectName");
		} else 
		{
	     	String expression = getString("USERSQL");
	       	// The formatter is built for this record and the resolved object name, so attribute
	       	// checks run against that object.
	       	ExpressionBuilderFormat ebf = new ExpressionBuilderFormat(this, objName);
	       	
	       	ebf.validate(expression);	     
		} 
	  }	
	
	
	/**
	 * Accepts the name only when it loads and is ActionCustomClass or a subtype. A loadable class
	 * that is not assignable raises badcustomclass; a name that cannot be found, including the
	 * ActionCustomClass lookup itself, raises invalidcustomclass with the loader's message.
	 */
	public void validateCustomClass(String customClass) throws MXSystemException, RemoteException 
	  {
		try
		{			  
			Class actionCusCl = Class.forName("psdi.common.action.ActionCustomClass");		          
			if (actionCusCl.isAssignableFrom(Class.forName(customClass)))
		      {
		        return;
		      }		      
		      Object params[] = {customClass};
		      throw new MXSystemException("expbuilder", "badcustomclass", params);
	    } 
	    catch (ClassNotFoundException e)
	    {
	    	Object params[] = {e.getMessage()};
	    	throw new MXSystemException("expbuilder", "invalidcustomclass", params);     	
	    }	      
	  }	  
		
	
	//If the logic of determine which MBO to get, this is the only
	//method that needs to be changed
	public MboRemote getOwnerMbo() throws RemoteException, MXException
	{
	  // Resolves the object name as the validators do, then returns the first record of the $myobj
	  // set for that object, adding a new record when the set has none, so a record comes back
	  // even for an empty table. With no name, or after an MXApplicationException, the owner
	  // record is returned.
	  MboRemote retMbo =null;
	  
	  try 
	  {  
		  String ownermbo = "";
		  ownermbo = ((ExpressionBuilderSetRemote)getThisMboSet()).getTreeObject();
		  
		  if  (ownermbo == "" || ownermbo == null)  
		  { 
			  MboValueInfoStatic mis = getOwner().getMboValueInfoStatic("expobject");
			  ownermbo = (mis!=null?getOwner().getString("expobject"):null);  	  	
		  } 
		  
			  
		  if ((ownermbo != null) && (ownermbo != "")) 
		  {                
				  MboSetRemote ms = getMboSet("$myobj", ownermbo);				  
				  if (ms.notExist())
					  ms.add();
				  retMbo = ms.getMbo(0);
                  
		  } else {
				  retMbo = getOwner();
		  }
		  
	  } catch (MXApplicationException m) {
		  //If the calling object does not have the property, use the calling mbo as a default owner
		  retMbo = getOwner();
	  }
			  
	  return retMbo;
		
	}	
	
	//for subselects, return only the mboSet name, not the mbo itself; when no object name can be 
	//determined use the name of the owner mbo
	public String getOwnerMboName() throws RemoteException, MXException
	{
        // Returns null only when no object name can be resolved and there is no owner.
        String ownerMboName = null;		
		String ownermbo = "";
		MboSetRemote ms = null;		
		
		try 
		{           
				ownermbo = ((ExpressionBuilderSetRemote)getThisMboSet()).getTreeObject();
				
				if  (ownermbo == "" || ownermbo == null)  
				{ 
					  MboValueInfoStatic mis = getOwner().getMboValueInfoStatic("expobject");
					  ownermbo = (mis!=null?getOwner().getString("expobject"):null);  	  	
				} 
				if ((ownermbo != null) && (ownermbo != "")) 
				{
						// The where clause 1=2 matches no rows, so the set is opened only to read
						// its name; the finally block cleans it up on every exit path.
						ms = getMboSet("$myobj", ownermbo, "1=2");
				  
						ownerMboName = ms.getName();
				         
				} else {
						MboRemote owner = getOwner();
				    
						if (owner != null)					
						{
							ownerMboName = owner.getName();
						}
			    }
		
		} catch (MXApplicationException m) {
				MboRemote owner = getOwner();
			    
				if ( owner != null)					
					ownerMboName = getOwner().getName();
		     
		}
		finally
		{
			if ( ms != null)
			{
				ms.cleanup();
			    ms = null;
			}			 
		}	
		
		return ownerMboName;
	}
	
	
	@Override
	public void init() throws psdi.util.MXException
	{
		try {
		    
			// Runs when the record is set up; a RemoteException is printed and leaves treeObject
			// at its empty default.
			treeObject = getOwnerMboName();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}
	
	
	public String getTreeObjectName() throws MXException, RemoteException {
	return treeObject;
	}
	
	
	
	public void loadRelationshipTree() throws MXException, RemoteException {
			
		// For each relationship of the owner's object, maps the destination object name to a map
		// of that object's attribute names and titles. The map is keyed by destination, so two
		// relationships to one object share an entry, and it is never cleared, so earlier entries
		// stay. getOwnerMbo may add a record to $myobj along the way.
		HashMap<String, RelationInfo> relations = MXServer.getMXServer().getMaximoDD().getRelationships(this.getOwnerMbo().getName());
		Iterator it = relations.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			RelationInfo ri = (RelationInfo) entry.getValue();
			
			String dest = ri.getDest();
			MboSetInfo m = MXServer.getMXServer().getMaximoDD().getMboSetInfo(dest);
			HashMap<String, String> relationshipNode = new HashMap<String, String>();				
			
				
			Iterator atts = m.getAttributes();
			while (atts.hasNext()) {
				MboValueInfo mvi = (MboValueInfo) atts.next();				
				relationshipNode.put(mvi.getAttributeName(), mvi.getTitle());
			}
				
			relationshipTree.put(dest, relationshipNode);
			
		}		
		
	}
	
	public void setSubSelectNodeValue(String attr) throws RemoteException, MXException {
		// A dotted path such as asset.location is turned into subselect text by
		// SqlFormatRelationship over a zombie of a discardable set for the object, and that text
		// is appended instead of the plain attribute.
		String objName = ((ExpressionBuilderSetRemote)getThisMboSet()).getTreeObject();
				
		//just in case, it is not set, lets get the value of the expobject variable of the calling page 
		if  (objName == ""  || objName == null)  
		{
			objName = getOwner().getString("expobject");
		}		
		// The set is created DISCARDABLE and is used only to build the
		// subselect text.
		MboSetRemote msr = getDiscardableMboSet(objName, this);
		
		SqlFormatRelationship sfr = new SqlFormatRelationship(msr.getZombie(), msr, attr);
		String finalAttr = sfr.getSubSelect(attr);   
		updateExpressionBuffer(finalAttr);
		
	}
	
   //This method is specifically written for subselects. For other purpose, use Mbo.getMboSet()
   private MboSetRemote getDiscardableMboSet(String objName, Mbo mr) throws RemoteException, MXException {
		
		// The set is opened through the server with mr's user, not as a child relationship of mr,
		// and the DISCARDABLE flag is set before it is returned.
		MboSetRemote mboset = mr.getMboServer().getMboSet(objName, mr.getUserInfo());
		
		//Set the discardable flag
		mboset.setFlag(DISCARDABLE, true);
		return mboset ;
		
   }
	
	public void setNodeValue(long uniqueId, String dotnotation) throws RemoteException, MXException
	{
		
		// Finds the attribute by MAXATTRIBUTE unique id and lowercases it, then puts the
		// dot-notation path in front when one is given; for example path asset and attribute
		// LOCATION give asset.location, written as :asset.location when colonize is on. With
		// subselects on, the path goes to setSubSelectNodeValue and the colonize flag is not used.
		MaxAttributeSetRemote ma = null;
		ma = (MaxAttributeSetRemote) getMboServer().getMboSet("MAXATTRIBUTE", getUserInfo());

		MboRemote mbo = ma.getMboForUniqueId(uniqueId);			
		
		String attr = mbo.getString("attributename").toLowerCase();
		      
		if (((ExpressionBuilderSetRemote)getThisMboSet()).isSubselectsOn()) {
			setSubSelectNodeValue( (dotnotation == null ? attr : dotnotation + "." + attr));
		}  else {				
		   String finalAttr = (dotnotation == null ? attr : dotnotation + "." + attr);
				
			if (getColonize()) {
				updateExpressionBuffer(":"+ finalAttr.toLowerCase());
			} else {
				updateExpressionBuffer(finalAttr.toLowerCase());
			}
		}     
	}
	
	public void setNodeValue(long uniqueId) throws RemoteException, MXException {
		// Unlike the two-argument form, this keeps the attribute name's stored case, takes no
		// relationship path and never builds a subselect.
		MaxAttributeSetRemote ma = null;
		ma = (MaxAttributeSetRemote) getMboServer().getMboSet("MAXATTRIBUTE", getUserInfo());

		MboRemote mbo = ma.getMboForUniqueId(uniqueId);			
		String attr = mbo.getString("attributename");
		if (getColonize()) {
			updateExpressionBuffer(":" + attr);
		} else {
			updateExpressionBuffer(attr);
		}
	}
	
	public HashMap getRelationshipTree() throws MXException, RemoteException {
		return relationshipTree;
	}

	public boolean isTop() throws MXException, RemoteException {
		
		return false;
	}
	
	public boolean hasChildren() throws MXException, RemoteException {
	
		return false;
	}
	
	public boolean hasParents() throws MXException, RemoteException {
		
		return false;
	}
}
