/*
 * Links selected tickets or work orders to a target record by adding related-record rows. relate
 * finds the target and builds a duplicate query from the selected row's key and class, the
 * target's key and class, and the site ids when present. It adds a row only when no match exists
 * and the selected row is not the application's own record. relateToGlobal does the same for
 * global relationships and skips rows whose ticket is itself global. Both methods run their loop
 * under runLongOp and report problems as warnings on the target's set. Once the long operation
 * completes, they save the data source, close the dialog and call showDialog with the operation
 * name. checkOwnRelatedRec compares a key, class and site with the application bean's current
 * record.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.ticket.RelatedRecordRemote;
import psdi.app.ticket.Ticket;
import psdi.app.ticket.TicketRemote;
import psdi.app.ticket.TicketSet;
import psdi.app.workorder.virtual.ViewWOPMs;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.Utility;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * A bean to relate the selected tickets or work orders to the owning record.
 */
public class RelateBean extends DataBean
{


    /**
     * Relates all of the selected records in the selection list
     * to the owning record.
     * @return EVENT_HANDLED
     * @exception MXException, RemoteException Represents an exception
     */
	
	public int relate() throws MXException, RemoteException	{
        //get the selected rows
        Vector selections = this.getMboSet().getSelection();
        // An empty selection fails before any long operation starts.
        if (selections.isEmpty()) {
            throw new MXApplicationException("jspmessages", "table_noselectedrows");
        }
        MboRemote multiAssetLocCIMbo = null;
        MboRemote ownermbo = getMbo().getOwner();
		MboRemote tempOwner = null;
		// When the owner has its own owner, the search starts at the grandparent and climbs until
		// it meets a MULTIASSETLOCCI, TICKET or WORKORDER record. If none is found, the
		// grandparent remains the target. Without a grandparent, the direct owner is the target.
		if( (getMbo().getOwner()).getOwner() != null )	{
			multiAssetLocCIMbo = getMbo().getOwner().getOwner(); 
			// use the nearest ancestor that is a multi asset record, a ticket or a work order
			tempOwner = multiAssetLocCIMbo;
			while( tempOwner != null )	{
				if( tempOwner.isBasedOn("MULTIASSETLOCCI") || tempOwner.isBasedOn("TICKET") || tempOwner.isBasedOn("WORKORDER") )	{
					multiAssetLocCIMbo = tempOwner;
					break;
				}
				tempOwner = tempOwner.getOwner();
			}
		}
		else
			multiAssetLocCIMbo = ownermbo;
        // This data source is what gets saved once the long operation completes.
        DataBean srdb = Utility.getDataSource(sessionContext, this.app.getAppHandler());        
        int estsize = selections.size();
        boolean relateToSelf=false;

	    MboSetRemote rrms = null;
	    MboRemote multirrm = null;
		SqlFormat sqlf = null;
	    String where="";
        String workClassAttr = "woclass";
	    
        // The loop runs only when runLongOp returns true; the save and close below depend
        // separately on haslongOpCompleted.
        if (sessionContext.runLongOp(this, "relate")) {
            try {
	    		for (int i = 0; i < estsize; i++) {			// for each selected row in table
                    MboRemote curr_rowmbo = (MboRemote)selections.elementAt(i);
                    where="recordkey = :1 and class=:2 and relatedreckey=:3 and relatedrecclass=:4 ";
                    sqlf = new SqlFormat(where);
                    String ckey = "";
                    String cclass = "";	
                    String siteid = "";
                    String relsiteid = "";
					// Parameters 1 and 2 take the selected row's key and class. A ViewWOPMs owner
					// reads recordkey and class, and a ticket row under a ticket or work order
					// owner reads ticketid and class. In every other case, wonum and woclass are
					// read and siteid is also set, so only this case adds a site condition for the
					// row.
					if (ownermbo instanceof ViewWOPMs)   {
						ckey = curr_rowmbo.getString("recordkey");
						cclass = curr_rowmbo.getString("class");	
						sqlf.setObject(1, "WORKVIEW", "RECORDKEY", ckey); 
						sqlf.setObject(2, "WORKVIEW", "CLASS", cclass);
						workClassAttr="class";
					} else if (ownermbo.isBasedOn("TICKET")
							&& curr_rowmbo.isBasedOn("TICKET")) {
						ckey = curr_rowmbo
								.getString("ticketid");
						cclass = curr_rowmbo.getString("class");	
						sqlf.setObject(1, "TICKET", "TICKETID", ckey); 
						sqlf.setObject(2, "TICKET", "CLASS", cclass);
					} else if (ownermbo.isBasedOn("WORKORDER")
							&& curr_rowmbo.isBasedOn("TICKET")) {
							ckey = curr_rowmbo.getString("ticketid");	
							cclass = curr_rowmbo.getString("class");
							sqlf.setObject(1, "TICKET", "TICKETID", ckey); 
							sqlf.setObject(2, "TICKET", "CLASS", cclass);
					} else	{
						ckey = curr_rowmbo.getString("wonum");	
						cclass = curr_rowmbo.getString("woclass");
						siteid = curr_rowmbo.getString("siteid");
						sqlf.setObject(1, "WORKORDER", "WONUM", ckey); 
						sqlf.setObject(2, "WORKORDER", "WOCLASS", cclass);
					}
	                // Parameters 3 and 4 take the target's key and class; only a work order target
	                // sets relsiteid.
	                if (multiAssetLocCIMbo.isBasedOn("MULTIASSETLOCCI" )) {
	                	sqlf.setObject(3, "RELATEDRECORD", "RELATEDRECKEY", multiAssetLocCIMbo.getString("recordkey")); 
	                	sqlf.setObject(4, "RELATEDRECORD", "RELATEDRECCLASS", multiAssetLocCIMbo.getString("recordclass"));
	                } else if (multiAssetLocCIMbo.isBasedOn("TICKET") ) {
	                	sqlf.setObject(3, "RELATEDRECORD", "RELATEDRECKEY", multiAssetLocCIMbo.getString("ticketid")); 
	                	sqlf.setObject(4, "RELATEDRECORD", "RELATEDRECCLASS", multiAssetLocCIMbo.getString("class"));
	                } else { 		// workorder
	                	relsiteid = multiAssetLocCIMbo.getString("siteid");
	                	sqlf.setObject(3, "RELATEDRECORD", "RELATEDRECKEY", multiAssetLocCIMbo.getString("wonum"));	
	                	sqlf.setObject(4, "RELATEDRECORD", "RELATEDRECCLASS", multiAssetLocCIMbo.getString("woclass"));
	                }
	                
	                String checkRelatedRec = "";
	                Object param[] = new Object[2];
	                param[0] = ckey;
	                param[1] = cclass;
	                SqlFormat sqlf_checkrr = null;
	                
	                // Site conditions are appended to the already formatted text, so the second
	                // SqlFormat binds only markers 5 and 6. For example, a work order row under a
	                // work order target gets both conditions, a work order row under a ticket
	                // target gets only siteid, and a ticket row under a ticket target keeps the
	                // base query.
	                if(!siteid.equals("") && !relsiteid.equals(""))	{					// both site ids not empty
	                	checkRelatedRec = sqlf.format() + " and siteid=:5 and relatedrecsiteid=:6";
	                	sqlf_checkrr= new SqlFormat(checkRelatedRec);
	                	sqlf_checkrr.setObject(5, "WORKORDER", "SITEID", siteid);
	                	sqlf_checkrr.setObject(6, "RELATEDRECORD", "RELATEDRECSITEID", relsiteid);
	                }
	                else if (!siteid.equals("") && relsiteid.equals("")){		// one site id is empty
	                	checkRelatedRec = sqlf.format() + " and siteid=:5";
	                	sqlf_checkrr = new SqlFormat(checkRelatedRec);
	                	sqlf_checkrr.setObject(5, "WORKORDER", "SITEID", siteid);
	                }
	                else if (siteid.equals("") && !relsiteid.equals("")){		// other site id is empty
	                	checkRelatedRec = sqlf.format() + " and relatedrecsiteid=:6";
	                	sqlf_checkrr = new SqlFormat(checkRelatedRec);
	                	sqlf_checkrr.setObject(6, "RELATEDRECORD", "RELATEDRECSITEID", relsiteid);
	                }
	                else											// both empty
	                	sqlf_checkrr= sqlf;	
	                
	    		    // The duplicate query is run as $RELRECORDS on the selected row, and reset is
	    		    // called before the emptiness test so that the set is read under this where
	    		    // clause.
	    		    rrms = curr_rowmbo.getMboSet("$RELRECORDS", "RELATEDRECORD", sqlf_checkrr.format());
	    		    rrms.reset();

	    		    //check if getting related record is equal to parent record
	    		    relateToSelf = checkOwnRelatedRec(ckey, cclass, curr_rowmbo.getString("siteid"));
	                // A match adds a RelatedRecordViolation warning with the row's key and class,
	                // and the row is skipped. Otherwise the row is related only when
	                // checkOwnRelatedRec, which adds its own warning on a match, finds that it is
	                // not the application's record.
	                if (!rrms.isEmpty()) { 
	            		((MboSet)(multiAssetLocCIMbo.getThisMboSet())).addWarning(new MXApplicationException("ticket","RelatedRecordViolation",param));
			        } else {
						if (!relateToSelf) {
							multirrm = null;
							MboSetRemote relatedrecordMboSet = null;
							relatedrecordMboSet = curr_rowmbo
									.getMboSet("RELATEDRECORD");
							// A MULTIASSETLOCCI target gets a new row with recordkey, recordclass,
							// site and org. Otherwise, a ticket row is passed to
							// copyTicketToRelatedRecSet with this bean's set, ahead of the target
							// checks. A ticket target then fills key and class only, while a work
							// order target also fills site and org.
							if (multiAssetLocCIMbo
									.isBasedOn("MULTIASSETLOCCI")) {
								multirrm = relatedrecordMboSet.add();
								multirrm.setValue("relatedreckey",
										multiAssetLocCIMbo
												.getString("recordkey"),
										11L);
								multirrm.setValue("relatedrecclass",
										multiAssetLocCIMbo
												.getString("recordclass"),
										11L);
								multirrm.setValue("relatedrecsiteid",
										multiAssetLocCIMbo.getString("siteid"),
										11L);
								multirrm.setValue("relatedrecorgid",
										multiAssetLocCIMbo.getString("orgid"),
										11L);
							} else if (curr_rowmbo.isBasedOn("TICKET")) {
								Ticket ticketBean = (Ticket) curr_rowmbo;
								ticketBean
										.copyTicketToRelatedRecSet((TicketSet) this
												.getMboSet());
							} else if (multiAssetLocCIMbo
									.isBasedOn("TICKET")) {
								multirrm = relatedrecordMboSet.add();
								multirrm
										.setValue(
												"relatedreckey",
												multiAssetLocCIMbo
														.getString("ticketid"),
												11L);
								multirrm
										.setValue(
												"relatedrecclass",
												multiAssetLocCIMbo
														.getString("class"),
												11L);
							}  else if (multiAssetLocCIMbo
									.isBasedOn("WORKORDER")) {
								multirrm = relatedrecordMboSet.add();
								multirrm
										.setValue(
												"relatedreckey",
												multiAssetLocCIMbo
														.getString("wonum"),
												11L);
								multirrm
										.setValue(
												"relatedrecclass",
												multiAssetLocCIMbo
														.getString("woclass"),
												11L);
								multirrm
										.setValue(
												"relatedrecsiteid",
												multiAssetLocCIMbo
														.getString("siteid"),
												11L);
								multirrm
										.setValue(
												"relatedrecorgid",
												multiAssetLocCIMbo
														.getString("orgid"),
												11L);
							}
						}	// end if not doing relate to self
			        }
			    }	// for each selection

            }catch(MXException mxe) {
            	// Any MXException is shown in a message box and ends the method, which deletes the
            	// row held in multirrm, if any; the save and dialog close below are not reached.
            	Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
				if (multirrm != null) {
					multirrm.delete();
				}
                return EVENT_HANDLED;
            }
        }

        // The data source is saved, the dialog is closed and the wait box is hidden only after the
        // long operation has completed.
        if (sessionContext.haslongOpCompleted()) {

            //save the application record
            srdb.save();

            //close the dialog
            Utility.sendEvent(new WebClientEvent("dialogclose", this.app.getCurrentPageId(), null, this.sessionContext));

            //hide the wait dialog box.
            RequestHandler.showDialog(this.sessionContext, "relate");
        }
		return EVENT_HANDLED;
	    
	}
	
    /**
     * Relates the owning record to all of the selected global tickets
     * in the selection list.
     * @return EVENT_HANDLED
     * @exception MXException, RemoteException Represents an exception
     */
    public int relateToGlobal() throws MXException, RemoteException {
    	MboRemote multiAssetLocCIMbo = null;
    	MboRemote ownermbo = getMbo().getOwner();

    	// Unlike relate, the target is the grandparent when one exists and otherwise the direct
    	// owner, with no climb through further ancestors.
    	if( (getMbo().getOwner()).getOwner() == null )	{
    		multiAssetLocCIMbo = ownermbo;
    	}
    	else	{
    		multiAssetLocCIMbo = getMbo().getOwner().getOwner(); 
    	}	
        MboRemote ownerMboRemote = multiAssetLocCIMbo;
        DataBean srdb = Utility.getDataSource(sessionContext, this.app.getAppHandler());  
        //get the selections from the Tickets/Workorder table
        Vector selections = this.getMboSet().getSelection();
        if (selections.isEmpty()) {
            throw new MXApplicationException("jspmessages", "table_noselectedrows");
        }
        
    	MboSetRemote rrms = null;
    	RelatedRecordRemote relatedMbo = null;
    	
        int estsize = selections.size();
        if (sessionContext.runLongOp(this, "relateToGlobal")) {
            try {
        		for (int i = 0; i < estsize; i++) {
                    // relate the global ticket to other ticket/workorder records
                    MboRemote currentWORel = (MboRemote)selections.elementAt(i); //related workorders        		
	                // Only WORKVIEW and TICKET rows are processed; other selected rows are passed
	                // over without a warning.
	                if (currentWORel.isBasedOn("WORKVIEW") || currentWORel.isBasedOn("TICKET")) {
		                MboSetRemote currentWORelParent = null;
		                // A work view row is related through its parent tickets, and an empty
		                // parent set adds a cannotRelateWOToTkT warning. For a ticket row,
		                // currentWORelParent stays null, but the isBasedOn test is checked first
		                // and skips it.
		                if (currentWORel.isBasedOn("WORKVIEW")) {
		                	currentWORelParent = currentWORel.getMboSet("TICKET");
		                }
	                    // work view records without a parent ticket cannot be related, add a warning message
	                	if ( !currentWORel.isBasedOn("TICKET") && (currentWORelParent.isEmpty())) {
	                		Object param[] = new Object[2];
	                		param[0]=currentWORel.getString("recordkey");
	                		param[1]=currentWORel.getString("class");
	                		((MboSet)(ownerMboRemote.getThisMboSet())).addWarning(new MXApplicationException("ticket","cannotRelateWOToTkT",param));
	                	}
	                	else {
	                		TicketRemote ticketMboRemote = null;
	                    	if (currentWORel.isBasedOn("WORKVIEW")) {
	                            // Only the first parent ticket of a work view row is used.
	                            ticketMboRemote = (TicketRemote) currentWORelParent.getMbo(0); //use the first parent ticket
	                        }
	                    	else {
	                    		ticketMboRemote = (TicketRemote) currentWORel;
	                        }
	                    	
			            	// When the ticket is itself global, a globalnorelglobal warning is
			            	// added with the class first and the key second, and the row is
			            	// skipped.
			            	if(ticketMboRemote.getBoolean("isglobal")) {
	                    		Object param[] = new Object[2];
	                    		String key="";
	                    		if (currentWORel.isBasedOn("WORKVIEW")) {
	                    			key = currentWORel.getString("recordkey");
			                	}
	                    		else {
	                    			key = currentWORel.getString("ticketid");
			                	}
	                    		param[0]=currentWORel.getString("class");
	                    		param[1]=key;
	                    		((MboSet)(ownerMboRemote.getThisMboSet())).addWarning(new MXApplicationException("ticket","globalnorelglobal",param));
	                    	}
	                    	else {
	                    	
			                	// There should be no more than one relationship between global record and any other independent record
			            		//to avoid repeated relationship with same record
			            		String where1="(recordkey = :1 and class=:2 and relatedreckey=:3 and relatedrecclass=:4)";
				                String recordkey="";
								if (currentWORel.isBasedOn("WORKVIEW")) {
									recordkey = currentWORel.getString("recordkey");
			                	}
			                	else {
			                		recordkey = currentWORel.getString("ticketid");
			                	}
			                	// The duplicate check pairs the row's key and class with the
			                	// target's ticketid and class, or its wonum and woclass. Unlike
			                	// relate, it adds no site conditions.
			                	SqlFormat sqf = new SqlFormat(where1);
				                sqf.setObject(1,"TICKET", "TICKETID", recordkey);
				                sqf.setObject(2,"TICKET", "CLASS",currentWORel.getString("class"));
			                    //check if global record has relationship with owner mbo (ticket or workorder)
			                    if (ownerMboRemote.isBasedOn("TICKET")) {
			                    	sqf.setObject(3,"RELATEDRECORD", "RELATEDRECKEY",ownerMboRemote.getString("ticketid")); 
			                    	sqf.setObject(4,"RELATEDRECORD", "RELATEDRECCLASS",ownerMboRemote.getString("class"));
					            }
			                    else {
			                    	sqf.setObject(3,"RELATEDRECORD", "RELATEDRECKEY",ownerMboRemote.getString("wonum")); 
			                    	sqf.setObject(4,"RELATEDRECORD", "RELATEDRECCLASS",ownerMboRemote.getString("woclass"));
					            }
			 	                rrms = currentWORel.getMboSet("$RELRECORDS", "RELATEDRECORD", sqf.format());
			    		        rrms.reset();
			    		        Object param[] = new Object[2];
			    		        param[0] = recordkey;
			    		        param[1] = currentWORel.getString("class");
			    		        // The self-check uses the selected row's own siteid.
			    		        boolean relateToSelf = checkOwnRelatedRec(recordkey , currentWORel.getString("class"),currentWORel.getString("siteid"));
			                    if (!rrms.isEmpty()) { 
			            	        ((MboSet)(ownerMboRemote.getThisMboSet())).addWarning(new MXApplicationException("ticket","RelatedRecordViolation",param));
							    } else {
								   if (!relateToSelf) {
									relatedMbo = null;
									MboSetRemote relatedrecordMboSet = null;
									// The new row goes into RELATEDGLOBALREC of the parent ticket
									// for a work view row, or of the ticket row itself. After the
									// key, class, site and org fields are set, relateGlobal is
									// called with the target.
									if (currentWORel
											.isBasedOn("WORKVIEW")) {
										relatedrecordMboSet = ticketMboRemote
												.getMboSet("RELATEDGLOBALREC");
									} else {
										relatedrecordMboSet = currentWORel
												.getMboSet("RELATEDGLOBALREC");
									}

									relatedMbo = (RelatedRecordRemote) relatedrecordMboSet
											.add();
									// The relation key and class come from ticket fields, or from
									// wonum and woclass when the owner is a work order, as in the
									// duplicate check above.
									relatedMbo
											.setValue(
													"relatedreckey",
													ownerMboRemote
															.getString(ownerMboRemote.isBasedOn("TICKET") ? "ticketid" : "wonum"),
													11L);
									relatedMbo
											.setValue(
													"relatedrecclass",
													ownerMboRemote
															.getString(ownerMboRemote.isBasedOn("TICKET") ? "class" : "woclass"),
													11L);
									relatedMbo
											.setValue(
													"relatedrecsiteid",
													ownerMboRemote
															.getString("siteid"),
													11L);
									relatedMbo
											.setValue(
													"relatedrecorgid",
													ownerMboRemote
															.getString("orgid"),
													11L);
									relatedMbo.relateGlobal(ownerMboRemote);
								}
	                    	}
	                	}
	                }
	                }
	        	}
	            }catch(MXException mxe) {
                    // As in relate, the error is shown, the row held in relatedMbo, if any, is
                    // deleted, and the method returns before the save.
                    Utility.showMessageBox(sessionContext.getCurrentEvent(), mxe);
                    if (relatedMbo != null) {
                        relatedMbo.delete();
                    }
                    return EVENT_HANDLED;
                }
            }
            
        if (sessionContext.haslongOpCompleted()) {
                
                //save the application record
                srdb.save();
                //close the dialog
                Utility.sendEvent(new WebClientEvent("dialogclose", this.app.getCurrentPageId(), null, this.sessionContext));

                //hide the wait dialog box.
                RequestHandler.showDialog(this.sessionContext, "relateToGlobal");
        }
        return EVENT_HANDLED;
    }
    
    /**
     * Returns true after adding a NoOwnParent warning to the set of the application bean's current
     * record when the given key and class match that record. A ticket matches on ticketid and
     * class, and a work order matches on wonum, woclass and siteid. For example, key 1001 with
     * class SR matches a ticket 1001 of class SR. An empty key or class, a null record or any
     * other record type returns false.
     */
    protected boolean checkOwnRelatedRec(String relRecKey, String relRecclass, String relRecSite) throws MXException, RemoteException {
        //get key and class from the application's record
        String ownerClass = "";
        String ownerTktId = "";
        MboRemote ownerMbo = null;
        ownerMbo = this.app.getAppBean().getMbo();
        if(ownerMbo!= null) {
            if (ownerMbo.isBasedOn("TICKET")) {
                ownerClass = ownerMbo.getString("class");
                if (!relRecKey.equals("") && !relRecclass.equals("")) {
        	        if(relRecclass.equals(ownerClass) && relRecKey.equals(ownerMbo.getString("ticketid")) ) {
                        Object param[] = new Object[1];
                        param[0] = ownerMbo.getString("ticketid");
                        ((MboSet)(ownerMbo.getThisMboSet())).addWarning(new MXApplicationException("ticket","NoOwnParent",param));
                        return true; 
        	        }
                }
            } else if (ownerMbo.isBasedOn("WORKORDER") ) {
                ownerClass = ownerMbo.getString("woclass");
                ownerTktId = ownerMbo.getString("wonum");
                String ownerRRRecSiteId = ownerMbo.getString("siteid");
                
                if (!relRecKey.equals("") && !relRecclass.equals("")) {
        	        // Work orders must also match on site, while the ticket comparison above
        	        // ignores site.
        	        if(relRecclass.equals(ownerClass) && relRecKey.equals(ownerTktId) && relRecSite.equals(ownerRRRecSiteId) ) {
                        Object param[] = new Object[1];
                        param[0] = ownerMbo.getString("wonum");	
                        ((MboSet)(ownerMbo.getThisMboSet())).addWarning(new MXApplicationException("workorder","NoOwnParent",param));
                        return true; 
        	        }
                }
            }
        }        
        return false;
    }	
}
