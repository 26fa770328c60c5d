/*
 * Exposes ticket operations as web methods: changing status, creating a work order from a ticket
 * and then filling it in, reading work logs, creating and editing ticket templates and their
 * specifications, assigning owners, keeping guest trust domain and email lists, and creating a
 * ticket from a template. Most methods take a ticket or template resolved from a key, call its own
 * Mbo methods, then save through the owning set. The JSON list methods parse arrays with Gson and
 * apply them in a fixed order, turning parse failures into IllegalArgumentException. init starts
 * PostCommitUpdateWorkView and recomputes template sort order, and destroy stops that view before
 * the base teardown.
 */
package psdi.app.ticket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ibm.tivoli.maximo.util.mbo.IterableMboSet;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Vector;

import javax.jws.WebMethod;

import psdi.app.asset.AssetRemote;
import psdi.app.workorder.WORemote;
import psdi.iface.webservices.action.GET;
import psdi.iface.webservices.action.SigOption;
import psdi.iface.webservices.action.WSMbo;
import psdi.iface.webservices.action.WSMboKey;
import psdi.iface.webservices.action.WSMboSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Provides the service layer operations for tickets
 */
public class TicketService extends AppService implements TicketServiceRemote 
{

	/**
	 * Both constructors only delegate to AppService; this variant and the MXServer one differ only
	 * in whether a server is passed in.
	 */
	public TicketService() throws RemoteException 
	{
		super();
	}

	public TicketService(MXServer mxServer) throws RemoteException 
	{		
		super(mxServer);
	}
	
	 /**
	  * The base init runs first so the service is set up before the view starts and the templates
	  * are reprocessed.
	  */
	 public void init() {
	        super.init();

	        // Any Throwable from either step is wrapped in a ServiceInitFailed exception and
	        // logged as fatal, not rethrown, so the service still comes up if the view or the
	        // sort-order pass fails.
	        try {
	            PostCommitUpdateWorkView.init();
	            reprocessTkTemplateSortOrder();
	        } catch (Throwable throwable) {
	            MXException mxe = new MXApplicationException("system", "ServiceInitFailed", throwable);
	            getServiceLogger().fatal(mxe);
	        }
	    }

	    /**
	     * Teardown runs in the reverse order of init, stopping the view before the base service is
	     * destroyed.
	     */
	    public void destroy() {
	        PostCommitUpdateWorkView.destroy();
	        super.destroy();
	    }
  
	 @WebMethod
	    public void changeStatus(@WSMboKey(value = "TICKET") TicketRemote ticket, String status, Date date,
	        String memo) throws MXException, RemoteException {

	        // Date and memo pass through unchanged; any checks on the new status happen in the
	        // ticket's own changeStatus.
	        ticket.changeStatus(status, date, memo);
	    }
	 
	 @WebMethod
	    public void createNewWorkorder(@WSMboKey(value = "TICKET") TicketRemote ticket)
	            throws MXException, RemoteException {

	        // The caller's insert site is only a fallback: createWorkorder uses it only when the
	        // ticket has no site of its own.
	        createWorkorder(ticket, ticket.getUserInfo().getInsertSite());
	        
	        Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();	       
	        // The comparison uses internal values, so any synonym of INPROG counts as already in
	        // progress. The move, when needed, uses INPROG's default external synonym. A ticket
	        // whose status maps to another internal value is moved, and one already at an INPROG
	        // synonym is left alone, which avoids a redundant status change.
	        String inprogExt = translator.toExternalDefaultValue("SRSTATUS", "INPROG", ticket); 
	        String inprogInternal = translator.toInternalString("SRSTATUS", ticket.getString("status"));
	        
	        if(! "INPROG".equalsIgnoreCase(inprogInternal)) {
		        ticket.changeStatus(inprogExt, null, null);
	        }	        
	    }
	 
	 @WebMethod
	    public void createWorkorder(@WSMboKey(value = "TICKET") TicketRemote ticket, String siteid)
	            throws MXException, RemoteException {
		 // An existing ticket site is never overwritten; siteid is applied only when findTkSite
		 // gives null or an empty string.
		 String ticketSiteid = ((Ticket)ticket).findTkSite();
		 if (ticketSiteid==null || ticketSiteid.equals(""))
		  ticket.setValue("siteid", siteid);
		 
		 Vector mboV = ticket.createWorkorder();
		 // The last element of the vector returned by createWorkorder is taken as the new work
		 // order; an empty vector makes lastElement throw NoSuchElementException.
		 WORemote wo = (WORemote)mboV.lastElement();
		 
			//post update behaviors
			
			MboSetRemote msr = null;
			if (wo != null) {
				String wonum = wo.getString("wonum");						
				try {
					//workorder:
					// worktype: CM 
					// schedstart = srreportdate				
					UserInfo userInfo = wo.getThisMboSet().getUserInfo();;
					msr = MXServer.getMXServer().getMboSet("workorder", userInfo);			    
				    msr.setQbe("wonum", wonum);  
				    // Exact match keeps the QBE from matching other work orders whose numbers
				    // merely contain this wonum.
				    msr.setQbeExactMatch(true);
				    msr.reset();
				    wo = (WORemote)msr.getMbo(0);
				    if (wo != null) {				    	
				    	wo.setValue("worktype", "CM", 3L);
				    	wo.setValue("schedstart", ticket.getDate("reportdate"), 3L);
				    	// Reported priority 1 gives work order priority 1; any other value, such
				    	// as 2 or 4, gives 3.
				    	int srPriority = ticket.getInt("reportedpriority");
				    	int wopriority = 3;
				    	if (srPriority == 1)
				    		wopriority = 1;
				    	wo.setValue("wopriority", wopriority, 3L);
				    	
				    	String owner = null;
				    	String supervisor = null;
				    	//owner = asset custodian, supervisor = current user. If a custodian exists and priority=1, status=appr
				    	AssetRemote asset = (AssetRemote)wo.getMboSet("asset").getMbo(0);				    	
				    	if (asset != null && !asset.getMboSet("assetusercust").isEmpty() && asset.getBoolean("assetusercust.iscustodian")) {
				    		owner = asset.getString("assetusercust.personid"); 
				    		if (owner != null && !owner.isEmpty()) {				    		
				    			wo.setValue("owner", owner, 3L);				    		
				    		}
				    		if (srPriority == 1 && !wo.getInternalStatus().equals("APPR") ) 
				    			wo.changeMaxStatus("APPR", null, null, 3L);
				    	} 				    	
				    	// The supervisor is set to the calling user's person id whenever it is not
				    	// blank, whether or not a custodian was found.
				    	supervisor = userInfo.getPersonId();
				    	if (supervisor != null && !supervisor.isEmpty()) {
				    		wo.setValue("supervisor", supervisor, 3L);
				    	}				    	
				    	msr.save();
				    }
				} finally {				
					// The cleanup in finally runs even when the lookup or the save throws, so the
					// set is released on every path.
					if (msr != null)
						msr.cleanup();				
				}			
			}	 
	    }
	
	 @WebMethod
	 @WSMboSet(name = "WORKLOG")
	 @GET
	    public MboSetRemote getWorkLog(
	        @WSMboKey(value = "TICKET") MboRemote ticket,
	        Boolean viewSR
	    ) throws MXException, RemoteException {
		 
		 WorkLogSetRemote workLogSet = (WorkLogSetRemote) ticket.getMboSet("worklog");
		 
		 // A missing viewSR is treated as true before it is passed to getWorkLogForRelatedRecords,
		 // which loads the related set that is then returned.
		 if(viewSR==null){
			 viewSR=true;
		 }
		 workLogSet.getWorkLogForRelatedRecords(viewSR);
					
		 return workLogSet;
	    }
	 @WebMethod
	    public void createIssueToSR(
		        String parent,
		        String description,
		        Integer order
		    ) throws MXException, RemoteException {
		 
		 // Creates an SR-class template under the given classification, with the given description
		 // and optional sort order.
		 createTicketTemplate(parent, description, "SR", order);
	 }

	private void createTicketTemplate(String parent, String description, String tkclass, Integer sortOrder)
			throws MXException, RemoteException {
		
		Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
		
		// The set is opened with the system user's info, so the template is created without the
		// caller's user context.
		MboSetRemote tktemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
		
		MboRemote newTKTemplate = tktemplateSet.add();
		
		newTKTemplate.setValue("CLASSSTRUCTUREID", parent, 3L);
		
		// Class and status are stored as the default external synonyms of the internal values
		// TKCLASS and TEMPLATESTATUS ACTIVE, so this works whatever synonyms the site has set up.
		newTKTemplate.setValue("CLASS", translator.toExternalDefaultValue("TKCLASS", tkclass, newTKTemplate), 3L);
		
		newTKTemplate.setValue("STATUS", translator.toExternalDefaultValue("TEMPLATESTATUS", "ACTIVE", newTKTemplate),  3L);
		
		newTKTemplate.setValue("DESCRIPTION", description);
		
		// A null sortOrder leaves the new record's default sort order untouched.
		if(sortOrder!=null){
			newTKTemplate.setValue("SORTORDER",sortOrder.intValue());
		}
		
		// GENASSETDESC is cleared on the linked classification, if one exists, before the template
		// set is saved.
		if(newTKTemplate.getMboSet("CLASSSTRUCTURE").getMbo(0) != null){
			newTKTemplate.getMboSet("CLASSSTRUCTURE").getMbo(0).setValue("GENASSETDESC", false);
		}
		
		tktemplateSet.save();
	}
	
	 @WebMethod
	    public void updateTicketTemplate(
		        @WSMboKey(value = "tktemplate") MboRemote tktemplate,
		        String description,
		        Integer sortOrder
		    ) throws MXException, RemoteException {

		 // The description is always written, including when the caller passes null; the sort
		 // order changes only when it is given.
		 tktemplate.setValue("DESCRIPTION", description);
		 
		 if(sortOrder!=null){
			 tktemplate.setValue("SORTORDER",sortOrder.intValue());
		 }
		 if(tktemplate.getMboSet("CLASSSTRUCTURE").getMbo(0) != null){
			 tktemplate.getMboSet("CLASSSTRUCTURE").getMbo(0).setValue("GENASSETDESC", false);
		 }
		 
		 // The save goes through the template's owning set rather than a new one, so it commits
		 // the changes made to that record here.
		 tktemplate.getThisMboSet().save();
	 }
	 
	  @WebMethod
	    public void managerSpecifications (
		        @WSMboKey(value = "tktemplate") MboRemote tktemplate,
		        String addAttributeList,
		        String removeAttributeList, 
		        String updateAttributeList, 
		        String instructions 
		    ) throws MXException, RemoteException {
				
				// The parameters are JSON arrays of objects. Removals read tktemplatespecid,
				// additions read assetattrid and an optional mandatory flag, and updates read
				// tktemplatespecid and an optional mandatory flag. Removals and additions go to
				// the template's related spec set, the instructions are written, and then the
				// template set is saved. Only after that is each update loaded and saved on its
				// own. Malformed JSON surfaces as IllegalArgumentException("Json parser error").
				try {					
					JsonParser jsonParser = new JsonParser();  
					MboSetRemote tkTemplateSpecSet = tktemplate.getMboSet("TKTEMPLATESPEC");
					
					if (removeAttributeList != null && !removeAttributeList.isEmpty()) {						
															
						JsonArray removeAttrArray = jsonParser.parse(removeAttributeList).getAsJsonArray();
						
						for (JsonElement element : removeAttrArray) {
							MboRemote tkTemplateSpec = getSpecification(tkTemplateSpecSet, element.getAsJsonObject().get("tktemplatespecid").getAsString());
							// getSpecification returns null when no spec in the set has this id,
							// and delete on that null would throw NullPointerException.
							tkTemplateSpec.delete();													
						}																		
					}
										
					if (addAttributeList != null && !addAttributeList.isEmpty()) {
						
						JsonArray addAttrArray = jsonParser.parse(addAttributeList).getAsJsonArray();
						
						for (JsonElement element : addAttrArray) {							
							MboRemote tkTemplateSpec = tkTemplateSpecSet.add();	
							tkTemplateSpec.setValue("assetattrid", element.getAsJsonObject().get("assetattrid").getAsString());	
							// The mandatory value is set only when its key is present, so an entry
							// without it keeps the record's default.
							if (element.getAsJsonObject().has("mandatory")) {
								tkTemplateSpec.setValue("mandatory", element.getAsJsonObject().get("mandatory").getAsBoolean(), 11L);
							}							
						}																	
					}
					
					// The instructions are always written, so passing null replaces the existing
					// long description with null.
					tktemplate.setValue("INSTRACTIONS_LONGDESCRIPTION", instructions);
					
					tktemplate.getThisMboSet().save();
					
					if (updateAttributeList != null && !updateAttributeList.isEmpty()) {
						JsonArray updateAttrArray = jsonParser.parse(updateAttributeList).getAsJsonArray(); 
													
						for (JsonElement element : updateAttrArray) {											
							// Each update entry opens its own system-user set, filtered by the id
							// through a bind parameter, and saves it separately. An unknown id
							// gives a null from getMbo(0).
							MboSetRemote tempSet = MXServer.getMXServer().getMboSet("TKTEMPLATESPEC", MXServer.getMXServer().getSystemUserInfo());
					    	SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), " tktemplatespecid=:1");
					    	sqf.setObject(1, "TKTEMPLATESPEC", "tktemplatespecid", element.getAsJsonObject().get("tktemplatespecid").getAsString());					   
					    	tempSet.setWhere(sqf.format());
					    	tempSet.reset();														    					    	
					    	
					    	MboRemote tkTemplateSpec = tempSet.getMbo(0);
					    	if (element.getAsJsonObject().has("mandatory")) {
								tkTemplateSpec.setValue("mandatory", element.getAsJsonObject().get("mandatory").getAsBoolean(), 11L);
							}		
    						    						    						    				   
				    		tempSet.save();				    						    		
						}
					}						
				} catch (JsonSyntaxException ex) {
					throw new IllegalArgumentException("Json parser error");
				} catch (JsonParseException ex) {
					throw new IllegalArgumentException("Json parser error");					
				}		
			}
		  
		  /**
		   * Scans the given spec set in order and returns the first record whose tktemplatespecid
		   * string equals id, or null if none matches.
		   */
		  private MboRemote getSpecification(MboSetRemote tkTemplateSpecSet, String id) throws MXException, RemoteException {		  
				IterableMboSet iterableMboSet = new IterableMboSet(tkTemplateSpecSet);
				if (iterableMboSet.iterator() != null) {
				    while (iterableMboSet.iterator().hasNext()) {
				        MboRemote assetAttribute = iterableMboSet.iterator().next();	                        
				        if(assetAttribute.getString("tktemplatespecid").equals(id)) {	                        	
				        	return assetAttribute;
				        }			            
				    }		            	               
				}		
				return null;	  
		  }
	 
		/**
		 * The key-resolved Mbo is cast to Ticket, so any other Mbo type fails with
		 * ClassCastException; the owner change itself is done by Ticket.applyOwner.
		 */
		@WebMethod
		@SigOption(value = "OWNER")
		public void applyOwner(
				@WSMboKey(value = "TICKET") MboRemote ticket,
				String owner
			) throws MXException, RemoteException {
				((Ticket)ticket).applyOwner(owner);
		  }
		
		@WebMethod
		@SigOption(value = "OWNER")
		public void applyOwnerGroup(
				@WSMboKey(value = "TICKET") MboRemote ticket,
				String ownergroup
			) throws MXException, RemoteException {				
				((Ticket)ticket).applyOwnerGroup(ownergroup);
		  }

		@WebMethod
		@GET    
		public void reprocessTkTemplateSortOrder() throws MXException, RemoteException {
			// Runs under the system user's info across the TKTEMPLATE set. It is also called from
			// init, so sort order is recomputed at every service start.
			TKTemplateSetRemote tktemplateSet = (TKTemplateSetRemote)MXServer.getMXServer().getMboSet("TKTEMPLATE", MXServer.getMXServer().getSystemUserInfo());
			tktemplateSet.reprocessSortOrder();
			return;
		}
		
		@WebMethod
	   
	    public void managerDomainGuestUser (
		        String addDomainList,
		        String removeDomainList, 
		        String updateDomainList
		    ) throws MXException, RemoteException {
		  
		  // Steps run in the order remove, update, add, and each one saves on its own. An update
		  // entry deletes the record whose guesttrustdomainid it carries, then inserts a new
		  // record with its emaildomain. That entry needs both keys, while a remove entry needs
		  // only the id and an add entry only emaildomain.
		  final String GUESTTRUSTDOMAIN = "GUESTTRUSTDOMAIN";
		  final String EMAILDOMAIN ="emaildomain";
		  
					
					try {					
						JsonParser jsonParser = new JsonParser();  
						
						JsonArray tempArray;
						
						if (removeDomainList != null && !removeDomainList.isEmpty()) {						
																
							tempArray = jsonParser.parse(removeDomainList).getAsJsonArray();
							deleteDomainGuestUser(tempArray);																	
						}
			
						if (updateDomainList != null && !updateDomainList.isEmpty()) {
							 tempArray = jsonParser.parse(updateDomainList).getAsJsonArray(); 
							 if (tempArray.size()> 0) {								 
								 deleteDomainGuestUser(tempArray);
								 addGuestUserSetup(GUESTTRUSTDOMAIN, EMAILDOMAIN, tempArray);
							 }
						}
						
						if (addDomainList != null && !addDomainList.isEmpty()) {							
							tempArray = jsonParser.parse(addDomainList).getAsJsonArray();							
							if (tempArray.size()> 0) {
								addGuestUserSetup(GUESTTRUSTDOMAIN, EMAILDOMAIN, tempArray);
							}
						}
					}catch (JsonSyntaxException ex) {
						throw new IllegalArgumentException("Json parser error");
					} catch (JsonParseException ex) {
						throw new IllegalArgumentException("Json parser error");
					}
				}
			
			 
		  private void addGuestUserSetup(String TABLE, String ATTRIBUTE, JsonArray tempArray)throws MXException,
		    RemoteException{
			  
			  	// One new record is made for each element, with ATTRIBUTE copied from the JSON key
			  	// of the same name. All the records are saved together once the loop ends.
			  	MboSetRemote mboSetTemp = MXServer.getMXServer().getMboSet(TABLE, MXServer.getMXServer().getSystemUserInfo());
			  	MboRemote mboTemp;
			  	
			  	for (JsonElement element : tempArray) {	
			  		mboTemp = mboSetTemp.add();
			  		mboTemp.setValue(ATTRIBUTE, element.getAsJsonObject().get(ATTRIBUTE).getAsString());				
				}
			  	mboSetTemp.save();
				
		  }
		  
		  private void deleteDomainGuestUser(JsonArray tempArray) throws MXException,
		  RemoteException {
			  
			  MboSetRemote mboSetTemp; 
			  
			  // An empty array does nothing. Otherwise every record matching the listed ids is
			  // deleted, and the deletions are committed with a single save.
			  if (tempArray.size()> 0) { 
				  
				  mboSetTemp = getDomains(tempArray);
				  if (mboSetTemp !=null) {
					  
					  IterableMboSet iterableMboSet = new IterableMboSet(mboSetTemp);
					  
					  if (iterableMboSet.iterator() != null) {
						  
						  MboRemote mboTemp;
						  
						  while (iterableMboSet.iterator().hasNext()) {							  
							  mboTemp = iterableMboSet.iterator().next();
							  mboTemp.delete();
						  	}
					  	}
					  
					  mboSetTemp.save();
				  	}
			  }
		  }
		  
		  @WebMethod
		    
		    public void managerEmailGuestUser (
			        String addEmailList,
			        String removeEmailList, 
			        String updateEmailList
			    ) throws MXException, RemoteException {
			  
		  // This mirrors managerDomainGuestUser for email entries: remove by guesttrustemailid,
		  // update by delete then re-add with emailid, then add. Empty arrays skip their step.
		  final String GUESTTRUSTEMAIL = "GUESTTRUSTEMAIL";
		  final String EMAILID = "emailid";
		  		
					
					try {					
						JsonParser jsonParser = new JsonParser();  
						JsonArray tempArray;
						
						if (removeEmailList != null && !removeEmailList.isEmpty()) {	
							tempArray = jsonParser.parse(removeEmailList).getAsJsonArray();														
							if(tempArray.size()>0){
								deleteEmailGuestUser(tempArray);
							}
						}
					if (updateEmailList != null && !updateEmailList.isEmpty()) {
							
							tempArray = jsonParser.parse(updateEmailList).getAsJsonArray(); 
							if(tempArray.size()>0){
								deleteEmailGuestUser(tempArray);
								addGuestUserSetup(GUESTTRUSTEMAIL, EMAILID, tempArray);
							}
					}
					
					if (addEmailList != null && !addEmailList.isEmpty()) {
							
							tempArray = jsonParser.parse(addEmailList).getAsJsonArray();
							if(tempArray.size()>0){
								addGuestUserSetup(GUESTTRUSTEMAIL, EMAILID, tempArray);
						}
					}
						
				}catch (JsonSyntaxException ex) {
					throw new IllegalArgumentException("Json parser error");
				} catch (JsonParseException ex) {
					throw new IllegalArgumentException("Json parser error");
				}
			}
				
		  private void deleteEmailGuestUser(JsonArray tempArray)throws MXException,
		    RemoteException {
			  
			  // There is no size check here because getEmails returns null for an empty array,
			  // which skips both the deletion and the save.
			  MboSetRemote mboSetTemp = getEmails(tempArray);
			  if (mboSetTemp !=null) {
				  
				  IterableMboSet iterableMboSet = new IterableMboSet(mboSetTemp);
				  
				  if (iterableMboSet.iterator() != null) {
					  
					  MboRemote mboTemp;
					  
					  while (iterableMboSet.iterator().hasNext()) {
						  
						  mboTemp = iterableMboSet.iterator().next();
						  mboTemp.delete();
					  }
				  }
				  
				  mboSetTemp.save();
			  }
		  }
		  
		  private MboSetRemote getDomains(JsonArray domainArray) throws MXException,
		  RemoteException {
			  
			  final String GUESTTRUSTDOMAINID ="guesttrustdomainid";
			  final String GUESTTRUSTDOMAIN = "guesttrustdomain";
			  
			  // Returning null for an empty array avoids building an empty in clause.
			  if (domainArray.size()==0) {
				  return null;
			  	}
			  
			  String idList = "";
			  String separator = "";
			  
			  // one bind parameter per id
			  for (int i = 1; i <= domainArray.size(); i++) {
				  idList = idList + separator + ":" + i;
				  separator = ","; 
			  	}
			  
			  MboSetRemote mboSetTemp = MXServer.getMXServer().getMboSet(GUESTTRUSTDOMAIN, MXServer.getMXServer().getSystemUserInfo());
			  
			  SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "  guesttrustdomainid in (" + idList + ")");
			  int index = 1;
			  // Ids are bound in array order, so marker i takes the id of the i-th element, and
			  // every element must carry guesttrustdomainid.
			  for (JsonElement element : domainArray) {
				  sqf.setObject(index++, "GUESTTRUSTDOMAIN", GUESTTRUSTDOMAINID, element.getAsJsonObject().get(GUESTTRUSTDOMAINID).getAsString());
			  }
			  mboSetTemp.setWhere(sqf.format());
			  mboSetTemp.reset(); 
				
			  return mboSetTemp;
			  
		  }
		  
		  private MboSetRemote getEmails(JsonArray emailArray) throws MXException,
		  RemoteException {
			  
			  final String GUESTTRUSTEMAILID ="guesttrustemailid";
			  final String GUESTTRUSTEMAIL = "guesttrustemail";
			  
			  // The email lookup follows the same pattern as getDomains: null for an empty array,
			  // otherwise an in clause with one bind marker per element.
			  if (emailArray.size()==0) {
				  return null;
			  }
			  
			  String idList = "";
			  String separator = "";
			  
			  // one bind parameter per id
			  for (int i = 1; i <= emailArray.size(); i++) {
				  idList = idList + separator + ":" + i;
				  separator = ","; 
			  	}
			  
			  MboSetRemote mboSetTemp = MXServer.getMXServer().getMboSet(GUESTTRUSTEMAIL, MXServer.getMXServer().getSystemUserInfo());
			  
			  SqlFormat sqf = new SqlFormat(MXServer.getMXServer().getSystemUserInfo(), "  guesttrustemailid in (" + idList + ")");
			  int index = 1;
			  // Values are bound in array order to match the numbered markers, and each element
			  // must carry guesttrustemailid.
			  for (JsonElement element : emailArray) {
				  sqf.setObject(index++, "GUESTTRUSTEMAIL", GUESTTRUSTEMAILID, element.getAsJsonObject().get(GUESTTRUSTEMAILID).getAsString());
			  }
			  mboSetTemp.setWhere(sqf.format());
			  mboSetTemp.reset(); 
				
			  return mboSetTemp;
			  
		  }
		  
		  @WebMethod
		  @WSMbo(name = "TICKET")
		  @GET
		  public MboRemote createTicket(
				  String ticketClass,
				  String templateID,
				  UserInfo userInfo
			 ) throws MXException, RemoteException {			
			 		  
				MboRemote newTicketMbo = null;
				MboSetRemote ticketSet = null;
				//create ticket
				//prepare for apply template
				
				ticketSet = MXServer.getMXServer().getMboSet(ticketClass, userInfo);
				newTicketMbo = ticketSet.add();
				//apply template
				 if (!templateID.equalsIgnoreCase("")) {
			    	MboSetRemote tkTemplateSet = MXServer.getMXServer().getMboSet("TKTEMPLATE",userInfo);
			    	SqlFormat sqf = new SqlFormat(userInfo, "templateid = :1");
			    	sqf.setObject(1, "TKTEMPLATE", "templateid", templateID);
			    	tkTemplateSet.setWhere(sqf.format());
			    	tkTemplateSet.reset();
			    	// If no template has the id, the new ticket stays as added. A match is applied
			    	// through a cast to Ticket, so the object named by ticketClass must be a
			    	// Ticket.
			    	MboRemote templateMbo = tkTemplateSet.getMbo(0);
			    	if(templateMbo != null) {
			    		((Ticket)newTicketMbo).applyTemplate(templateMbo);	
			    	
			    	}
			    	if(tkTemplateSet!=null) {
						tkTemplateSet.cleanup();
					}				
			    }
				return newTicketMbo;
		  }
}
