/*
 * Drives a drill-down tree over assets, locations and location-hierarchy entries. Its state is a
 * "pointed" record kept on the drill-down Mbo through ExtDrillDownRemote. initialize seeds that
 * pointer from the record or field that opened the dialog, and onSelect, showPathToTop and
 * showAllSystems move it. On OK, execute either writes the pointed record back into the source
 * field (as value, default or query) or closes the dialog and navigates to the record's
 * application. The sourceControl captured in initialize decides between those two modes in every
 * method. The nested listener shows the detail section matching the current record, and onPaste
 * checks signature options before it queues a move event.
 */
package psdi.webclient.beans.common;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import psdi.app.common.virtual.ExtDrillDownRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSession;
import psdi.webclient.controls.Pushbutton;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.RequestHandler;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Registers sectionHandlerListener in its constructor, so structure and data changes fired by the
 * methods below also update which detail section is visible.
 */
public class AssetLocDojoTreeBean extends DojoTreeBean implements DataBeanListener {

	/**
	 * The control whose event opened the tree. It is set at most once, in initialize. Its
	 * "dataattribute" and "inputmode" properties choose between field-fill and navigation mode.
	 * When it is null, execute hands over to the inherited execute.
	 */
	private ControlInstance sourceControl;
	/**
	 * The last paste target given to onPaste; getTargetMbo returns it.
	 */
	private MboRemote targetParentMbo;

	/**
	 * Locates the pointed record in the tree and expands the path to it. It reads the first ASSET
	 * and LOCATION related records of the drill-down Mbo and asks HierarchicalDataHelper for their
	 * ancestors. The top entry becomes OBJECTVALUE/OBJECTNAME, and the whole stack becomes
	 * nodesToOpen. In navigation mode it also turns the page's OK button into an application-link
	 * menu.
	 */
	@SuppressWarnings("unchecked")
	public int showPathToTop() throws RemoteException, MXException {
		MboRemote drilldown = getMbo();

		MboSetRemote assetMboSet = drilldown.getMboSet("ASSET");
		MboSetRemote locationMboSet = drilldown.getMboSet("LOCATION");
		

		// Discarding the fetched rows makes the following getMbo(0) calls query again against the
		// drill-down record's current values.
		assetMboSet.reset();
		locationMboSet.reset();

		MboRemote asset = assetMboSet.getMbo(0);
		MboRemote location = locationMboSet.getMbo(0);
		String systemId = drilldown.getString("SYSTEMID");
        
        // The drill-down's system id is passed to the helper under the key LocationSystem.
        Map params = new HashMap();
        params.put("LocationSystem", systemId);
        Stack nodes = new Stack();
        // A location takes precedence over an asset when both relations have a row. When neither
        // has a row, nodes stays empty, nothing below runs, and only EVENT_HANDLED is returned.
        if(location != null) {
          nodes = HierarchicalDataHelper.getInstance().getAncestors(location, params);
        } else if(asset != null) {
          nodes = HierarchicalDataHelper.getInstance().getAncestors(asset, params);
        }

        if (!nodes.isEmpty()) {
              // Each stack entry is an Object[] of {object name as String, unique id as Long}, the
              // same shape onSelect builds. peek leaves the entry in place, so the full stack is
              // still handed to nodesToOpen.
              Object[] head = (Object[]) nodes.peek();

              // The two values are set before fireDataChangedEvent, so listeners see the new head
              // when they refresh.
              drilldown.setValue("OBJECTVALUE", ((Long) head[1]).longValue());
              drilldown.setValue("OBJECTNAME", (String) head[0]);
              nodesToOpen = nodes;
              fireDataChangedEvent();
              
              // Without a data attribute on the source control, the OK button links to the pointed object's application.
              boolean needToSelect = false;
              // needToSelect also stays false when sourceControl is null, so the OK button is left
              // untouched in that case.
              if (sourceControl != null) {
                  String dataAttribute = sourceControl.getProperty("dataattribute");
                  if (WebClientRuntime.isNull(dataAttribute)) {
                      needToSelect = true;
                  }
              }
              
              if (needToSelect) {
                  // The link target is derived from the pointed record's type. LOCHIERARCHY or
                  // LOCATION becomes "location" and ASSET becomes "asset". Any other type leaves
                  // eventValue empty and skips the button setup.
                  MboRemote selectedMbo = ((ExtDrillDownRemote) drilldown).getPointedMbo();
                  if (selectedMbo != null) {
                      String eventValue = "";
                      if (selectedMbo.isBasedOn("LOCHIERARCHY")|| selectedMbo.isBasedOn("LOCATION")) {
                          eventValue = "location";
                      } else if (selectedMbo.isBasedOn("ASSET")) {
                          eventValue = "asset";
                      }
                      if (!eventValue.equals("")) {
                          // The button is found by its fixed control id on the current page. If
                          // the page has no such control, nothing is changed.
                          Pushbutton okButton = (Pushbutton) app.getCurrentPage().getControlInstance("extended_drilldown_ext_button_2");
                          if (okButton != null) {
                              // set for button
                              okButton.setProperty("mxevent", "showmenu");
                              // "applink" names the application the menu opens. "targetid" points
                              // the menu's event back at this bean, where applink() reads the
                              // application from the event value.
                              okButton.setProperty("menutype", "hyperlink");
                              okButton.setProperty("applink", eventValue);
                              okButton.setProperty("targetid", getId());
                              // The same four properties are copied onto the first child
                              // component. get(0) requires the button to have at least one
                              // component.
                              ComponentInstance comp = okButton.getComponents().get(0);
                              // set for pushbutton
                              comp.setProperty("mxevent", "showmenu");
                              comp.setProperty("menutype", "hyperlink");
                              comp.setProperty("applink", eventValue);
                              comp.setProperty("targetid", getId());
                          }
                      }
                  }
              }
        }
        return EVENT_HANDLED;
	}

	/**
	 * Clears the pointed record and the SYSTEMID filter, then fires a structure change so the tree
	 * is rebuilt without a selected system.
	 */
	public int showAllSystems() throws RemoteException, MXException {
		((ExtDrillDownRemote) getMbo()).setPointedMbo(null);
		setValue("SYSTEMID", "");
		fireStructureChangedEvent();
		return EVENT_HANDLED;
	}

    /**
     * Every set this bean prepares is allowed a qualified restriction.
     */
    public void prepareMboSet(MboSetRemote toPrepare) throws RemoteException, MXException {
        toPrepare.setAllowQualifiedRestriction(true);
    }

	/**
	 * Used by other code to learn which control opened the tree; it stays null until initialize
	 * finds a source.
	 */
	public ControlInstance getSourceControl() {
		return sourceControl;
	}
    
	/**
	 * Called with the record chosen in the tree and the application link for it. The pointer is
	 * updated and the tree redrawn first. Then the owner chain is pushed from the selected record
	 * upward, so the top-most owner ends on top of the stack. For example, record C owned by B
	 * owned by A pushes C, B, A, and peek returns A. A null selection produces an empty stack,
	 * which clears nodesToOpen before the early return.
	 */
	@SuppressWarnings("unchecked")
	public void onSelect(MboRemote selectedMbo, String eventValue)
			throws RemoteException, MXException {
		
		((ExtDrillDownRemote) getMbo()).setPointedMbo(selectedMbo);
		fireStructureChangedEvent();
		
		
		// Build nodes for the path to top.
		Stack nodes = new Stack();
		// Each push holds the record's object name and unique id, matching what showPathToTop
		// reads back with peek.
		MboRemote tmp = selectedMbo;
		while (tmp != null) {
			nodes.push(
					new Object[]{
							tmp.getThisMboSet().getMboSetInfo().getObjectName(),
							Long.valueOf(tmp.getUniqueIDValue())
					}
					);
			tmp = tmp.getOwner();
		}
		this.nodesToOpen = nodes;
		
		// This return comes after nodesToOpen is replaced, so deselecting still clears the nodes
		// to open.
		if(selectedMbo == null){
			return;
		}
		if (sourceControl != null ) {
			// should show the application links
            String dataAttribute = sourceControl.getProperty("dataattribute");
            // A data attribute means the dialog fills a field, so the OK button keeps its normal
            // behaviour and gets no application links.
            if (!WebClientRuntime.isNull(dataAttribute)) {
				return;
			}                 
                // Unlike showPathToTop, the link target here is the caller's eventValue rather
                // than one derived from the record's type.
                ControlInstance currentPage = app.getCurrentPage();
                Pushbutton okButton = (Pushbutton) currentPage.getControlInstance("extended_drilldown_ext_button_2");

                if (okButton != null) {
                    // set for button
                    okButton.setProperty("mxevent", "showmenu");
                    okButton.setProperty("menutype", "hyperlink");
                    okButton.setProperty("applink", eventValue);
                    okButton.setProperty("targetid", getId());
                    
                    // As in showPathToTop, get(0) requires at least one child component on the
                    // button.
                    ComponentInstance comp = okButton.getComponents().get(0);
                    
                    // set for pushbutton
                    comp.setProperty("mxevent", "showmenu");
                    comp.setProperty("menutype", "hyperlink");
                    comp.setProperty("applink", eventValue);
                    comp.setProperty("targetid", getId());
                }

		}
   }
    
    /**
     * Handles the application chosen from the OK button's link menu; the event's value string
     * carries the target application id. With no pointed record, it does nothing.
     */
    public int applink() throws RemoteException, MXException {
        
        // get the current event..
        WebClientEvent currentEvent = clientSession.getCurrentEvent();
        // get the target application from the event value..
        String appId = currentEvent.getValueString();         
        // get current selected mbo..
        MboRemote selectedMbo = ((ExtDrillDownRemote) getMbo()).getPointedMbo();
        
        if(selectedMbo == null) {return EVENT_HANDLED;}
        
        // A hierarchy entry is replaced by its first CHILDLOCATIONS record, and a spare part by
        // its first ITEM record. This way the unique id passed on belongs to the record that the
        // target application lists.
        if (selectedMbo.isBasedOn("LOCHIERARCHY")) {
            selectedMbo = selectedMbo.getMboSet("CHILDLOCATIONS" ).getMbo(0);
        } else if (selectedMbo.isBasedOn("SPAREPART")) {
            selectedMbo = selectedMbo.getMboSet("ITEM").getMbo(0);
        }
        // This id is used in both branches below: to find the row in place or to open it in the
        // other application.
        long uniqueId = selectedMbo.getUniqueIDValue();
        // It stays in the current application only when the requested id is this application and
        // the application's main object matches the record's object. Otherwise it queues a
        // changeapp carrying the unique id. In both branches, dialogclose is queued before the
        // navigation event.
        if (appId != ""
                && appId.equalsIgnoreCase(app.getId())
                && clientSession.getCurrentApp().getAppBean().getMboName().equals(
                selectedMbo.getThisMboSet().getMboSetInfo().getObjectName())) {
            ResultsBean resultBean = app.getResultsBean();
            resultBean.resetQbe();
            resultBean.reset();
            resultBean.getMboForUniqueId(uniqueId);
            // The row found by unique id is then shown by switching the current application to its
            // "insert" tab.
            clientSession.queueEvent(new WebClientEvent("dialogclose", getId(), null, clientSession));
            clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
        } else {
            clientSession.queueEvent(new WebClientEvent("dialogclose", getId(), null, clientSession));
            clientSession.queueEvent(new WebClientEvent("changeapp", app.getId(), appId, null, null, uniqueId,clientSession));
        }
        return EVENT_HANDLED;
    }

	/**
	 * Runs on OK. With no source control it falls back to the inherited execute. Without a pointed
	 * record it fails with table_noselectedrows. A data attribute selects field-fill mode.
	 * Otherwise it selects navigation mode, which closes the dialog and opens the record.
	 */
	@Override
	public synchronized int execute() throws MXException, RemoteException {

		if ( sourceControl != null) {            
			// The bean named by the source control's "datasrc" property receives the value in
			// field-fill mode.
			DataBean sourceDataBean = clientSession.getDataBean(sourceControl
					.getProperty("datasrc"));

            ResultsBean resultsBean =  app.getResultsBean();
			String dataAttribute = sourceControl.getProperty("dataattribute");
			MboRemote selectedMbo = ((ExtDrillDownRemote) getMbo())
					.getPointedMbo();
                        
            if (selectedMbo == null) {
				throw new MXApplicationException("jspmessages",
						"table_noselectedrows");
            }

			// A hierarchy entry is exchanged for its first child location when the field's list is
			// based on LOCATIONS or ASSET, so the field receives a location record rather than the
			// hierarchy row.
			if (dataAttribute != null && !dataAttribute.isEmpty()) {
                if (selectedMbo.isBasedOn("LOCHIERARCHY") && (sourceDataBean.getList(dataAttribute).
                        isBasedOn("LOCATIONS") || sourceDataBean.getList(dataAttribute). 
                        isBasedOn("ASSET"))) {
                    selectedMbo = selectedMbo.getMboSet("CHILDLOCATIONS").getMbo(0);
                }
                
                // mappedAttr is the fallback attribute used when the field rejects the whole
                // record. Locations map to "location", assets and items to "assetnum", and PMs to
                // "pmnum". Any other type leaves it null, so every fallback below ends in
                // extdrilldown/wrongobject.
                String mappedAttr = null;
                if (selectedMbo.isBasedOn("LOCATIONS")) {
                    mappedAttr = "location";
                } else if (selectedMbo.isBasedOn("ASSET")) {
                    mappedAttr = "assetnum";
                } else if (selectedMbo.isBasedOn("PM")) {
                    mappedAttr = "pmnum";
                }else if (selectedMbo.isBasedOn("ITEM")) {
                    mappedAttr = "assetnum";
                }
                                                                    
                // In query mode, the record is marked selected and its set is offered as the
                // field's query value.
                if ("query".equalsIgnoreCase(sourceControl
                        .getProperty("inputmode"))) {
                    selectedMbo.select();
                    try{
                        sourceDataBean.setQbe(dataAttribute, selectedMbo
                            .getThisMboSet());
                    }
                    catch(Exception e){
                         // handle the exception thrown if the destination does not support the object
                        if(mappedAttr == null || mappedAttr.equals("")){
                            // Any failure of setQbe lands here, whatever its cause.
                            throw new MXApplicationException("extdrilldown", "wrongobject");
                        }
                        
                        // else set the mapped attribute directly. If the destination has no such attribute,
                        // the list does not support the object itself and hence the exception is thrown
                        MboSetRemote sourceMboSet = sourceDataBean.getMboSet();
                        if(sourceMboSet==null || sourceMboSet.getMboSetInfo().getAttribute(mappedAttr)==null)
                        {
                            throw new MXApplicationException("extdrilldown", "wrongobject");
                        }
                        sourceDataBean.setQbe(mappedAttr, selectedMbo.getString(mappedAttr));
                    }
                } else if ("default".equalsIgnoreCase(sourceControl
                        .getProperty("inputmode"))) {
                    // Default mode mirrors query mode, using setDefaultValue with the same
                    // fallback rules.
                    selectedMbo.select();
                    try{
                        sourceDataBean.setDefaultValue(dataAttribute, selectedMbo);
                    }
                    catch(Exception e){
                         // handle the exception thrown if the destination does not support the object
                        if(mappedAttr == null || mappedAttr.equals("")){
                            throw new MXApplicationException("extdrilldown", "wrongobject");
                        }
                        
                        // else set the mapped attribute directly. If the destination has no such attribute,
                        // the list does not support the object itself and hence the exception is thrown
                        MboSetRemote sourceMboSet = sourceDataBean.getMboSet();
                        if(sourceMboSet==null || sourceMboSet.getMboSetInfo().getAttribute(mappedAttr)==null)
                        {
                            throw new MXApplicationException("extdrilldown", "wrongobject");
                        }
                        sourceDataBean.setDefaultValue(mappedAttr, selectedMbo.getString(mappedAttr));
                    }
                } else{


                    // the list DataBean may not support the mbo that the attribute refers to.
                    // In such a case we need to set the assetnum or location as the case maybe
                    MboSetRemote list = sourceDataBean.getMboSet();
                    if (list != null && !list.isBasedOn(selectedMbo.getThisMboSet().getMboSetInfo().getObjectName())) 
                    {
                        // The flag records whether the direct setValue failed, so the fallback
                        // runs outside the catch.
                        boolean succeeded = true;
                        try{
                            sourceDataBean.setValue(dataAttribute, selectedMbo);
                        }
                        catch(Exception e){
                            // handle the exception thrown if the destination does not support the object
                            succeeded = false;
                            MboValueInfo mVI = list.getMboSetInfo().getAttribute(dataAttribute);
                            String sameAsObject = "";
                            if(mVI != null)
                            {
                                sameAsObject = mVI.getSameAsObject();
                                // When the field's same-as object matches the record's type, the
                                // record was the right kind and the original error is rethrown
                                // instead of being hidden by the fallback.
                                if (sameAsObject != null && selectedMbo.isBasedOn(sameAsObject)) {
                                    throw e;
                                }
                            }
                        }
                        // The fallback requires both a mapped attribute and that the list defines
                        // it; otherwise it reports wrongobject.
                        if(!succeeded){
                            if(mappedAttr == null || mappedAttr.equals("")){
                                throw new MXApplicationException("extdrilldown", "wrongobject");
                            }
                            
                            // else set the mapped attribute directly. If the destination has no such attribute,
                            // the list does not support the object itself and hence the exception is thrown
                            if(list.getMboSetInfo().getAttribute(mappedAttr)==null) 
                            {
                                throw new MXApplicationException("extdrilldown", "wrongobject");
                            }
                            // The record itself, not its string value, is passed for the mapped
                            // attribute.
                            sourceDataBean.setValue(mappedAttr, selectedMbo);
                        }
                    }
                    else 
                    {
                        // fall back to the mapped attribute when the data attribute cannot be set
                        try {
                          sourceDataBean.setValue(dataAttribute, selectedMbo);
                        }
                        catch (Exception e){
                          // a validation error on an attribute of the selected object's type is rethrown
                          MboValueInfo mVI = list == null ? null : list.getMboSetInfo().getAttribute(dataAttribute);
                          // This branch also runs with a null list, where mVI is null and the
                          // rethrow check is skipped.
                          if (mVI != null && mVI.getSameAsObject() != null && selectedMbo.isBasedOn(mVI.getSameAsObject())) {
                              throw e;
                          }
                          // Unlike the branch above, this fallback does not check that the list
                          // defines mappedAttr before setting it.
                          if (mappedAttr == null || mappedAttr.equals("")) {
                              throw new MXApplicationException("extdrilldown", "wrongobject");
                          }
                          sourceDataBean.setValue(mappedAttr, selectedMbo);
                        }
                    }
                }                   
			} else{
			    // Navigation mode: the dialog close is queued before any navigation event.
			    clientSession.queueEvent(new WebClientEvent("dialogclose", app.getCurrentPageId(), null, clientSession));
			    String objectName = selectedMbo.getThisMboSet().getMboSetInfo().getObjectName();
			    // Hierarchy entries and spare parts are replaced by their first child location or
			    // item, and objectName is recomputed so the comparison below uses the record that
			    // will be shown.
			    if (selectedMbo.isBasedOn("LOCHIERARCHY")) {
			        selectedMbo = selectedMbo.getMboSet("CHILDLOCATIONS" ).getMbo(0);
			        objectName = selectedMbo.getThisMboSet().getMboSetInfo().getObjectName();
			    } else if (selectedMbo.isBasedOn("SPAREPART")) {
                    selectedMbo = selectedMbo.getMboSet("ITEM").getMbo(0);
                    objectName = selectedMbo.getThisMboSet().getMboSetInfo().getObjectName();
                }
                // When the results list already holds this object, the results, data and app beans
                // are each reset and their queries cleared. Then the row is fetched by unique id
                // and the main tab is opened, so the dialog's record appears in the current
                // application.
                if (resultsBean != null && resultsBean.getMboSet().getMboSetInfo().getObjectName().equals(objectName)) {
                   resultsBean.resetQbe();
                   resultsBean.reset();
                   app.getDataBean().reset();
                   app.getDataBean().resetQbe();
                   app.getAppBean().reset();
                   app.getAppBean().resetQbe();
                   resultsBean.getMboForUniqueId(selectedMbo.getUniqueIDValue());
                   clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
                   
                } else{
                    // The application follows the record's type: assets to "asset", locations and
                    // hierarchy entries to "location", PMs to "pm", spare parts to "item". Other
                    // types keep an empty id.
                    String appId = "";
                    if (selectedMbo.isBasedOn("ASSET")) {
                        appId = "asset";
                    } else if (selectedMbo.isBasedOn("LOCATIONS")) {
                        appId = "location";
                    } else if (selectedMbo.isBasedOn("LOCHIERARCHY")) {
                        appId = "location";
                    } else if(selectedMbo.isBasedOn("PM")){
                        appId = "pm";
                    } else if(selectedMbo.isBasedOn("SPAREPART")){
                        appId = "item";
                    }
                    long uniqueId = selectedMbo.getUniqueIDValue();
                    // A second check against the current application's main object keeps the user
                    // in this application when the results bean did not match but the app bean
                    // does.
                    if (clientSession.getCurrentApp().getAppBean().getMboName().equals(
                            selectedMbo.getThisMboSet().getMboSetInfo().getObjectName())) { 
                        ResultsBean resultBean = app.getResultsBean();
                        resultBean.resetQbe();
                        resultBean.reset();
                        resultBean.getMboForUniqueId(uniqueId);
                        clientSession.queueEvent(new WebClientEvent("gototab", clientSession.getCurrentAppId(), "insert", clientSession));
                    } else{
                        WebClientEvent event = new WebClientEvent("changeapp", app.getId(), appId, null, null, uniqueId,
                                clientSession);
                        clientSession.queueEvent(event);
                    }
                }
            }
        } else {

			// No source control: the inherited tree behaviour handles OK.
			return super.execute();
		}
		return EVENT_HANDLED;
    }

	/**
	 * Adds three entries to the inherited map. Each entry is keyed by an object name and lists
	 * object names: ASSET with ASSET, LOCHIERARCHY and LOCATIONS; LOCATIONS and LOCHIERARCHY each
	 * with LOCHIERARCHY and LOCATIONS. put replaces any entry the parent already had for these
	 * keys.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<String, List<String>> getDropableObjects() {
		Map<String, List<String>> res = super.getDropableObjects();
		res.put("ASSET", Arrays.asList(new String[] { "ASSET",
				"LOCHIERARCHY" , "LOCATIONS"}));
		res.put("LOCATIONS", Arrays.asList(new String[] { "LOCHIERARCHY","LOCATIONS" }));
		res.put("LOCHIERARCHY", Arrays.asList(new String[] { "LOCHIERARCHY", "LOCATIONS" }));
	
		return res;
	}
    
    /**
     * A configured mboName wins and is fetched from the session. Otherwise the set is the parent
     * bean's current (or zombie) record's relationship set. The result is null when neither is
     * configured, there is no session, or the parent has no record.
     */
    protected MboSetRemote getMboSetRemote() throws MXException, RemoteException
    {
        MboSetRemote setReturn = null;
        if(this.mboName !=null)
        {
            MXSession s = getMXSession();
            if(s!=null)
            {
                setReturn = s.getMboSet(this.mboName);
            }
        }
        else if(this.parent != null && this.parentRelationship != null)
        {
            MboRemote mboRemote = this.parent.getMboOrZombie();
            if(mboRemote != null)
            {
                setReturn = mboRemote.getMboSet(this.parentRelationship);
            }
        }
        return setReturn;
    }
  
    /**
     * The field initializer for sectionHandlerListener runs after super() and before this body, so
     * the listener is already built when it is registered.
     */
    public AssetLocDojoTreeBean() {
        super();
        addListener(sectionHandlerListener);
    }

    @Override
    protected void initialize() throws MXException, RemoteException {
        // The inherited initialization runs first, so getMbo() and the session are ready for the
        // lookups below.
        super.initialize();
        // The source control is taken from the event that opened the dialog only when none is
        // already known, so a later initialize keeps the original control.
        if (sourceControl == null) {
            sourceControl = clientSession.getCurrentEvent().getSourceControlInstance();
        }
        // The record to start from comes from the parent bean, or from the application's results
        // bean when there is no parent.
        DataBean bean = getParent();
        if (bean == null) {
            bean = app.getResultsBean();
        }

        // the source control's input mode decides whether the default or the query value is used
        String defaultData = "";
        // "default" and "query" input modes read the field's default or query value instead of its
        // stored value. Any other value, or none, uses the stored value.
        boolean isDefaultData = false;
        boolean isQueryData = false;
        if (sourceControl != null) {
            defaultData = sourceControl.getProperty("inputmode");
            if (defaultData != null) {
                if (defaultData.equalsIgnoreCase("default")) {
                    isDefaultData = true;
                } else if (defaultData.equalsIgnoreCase("query")) {
                    isQueryData = true;
                }
            }
        }

        // On a detail tab there are three cases. An existing asset opened without a field
        // attribute points at the asset. An existing location opened without a field attribute
        // points at its hierarchy entry. A field attribute points at the record its value names.
        if (bean != null && !app.onListTab()) {
            MboRemote mbo = bean.getMbo();
            if (mbo == null) {
                mbo = bean.getMboOrZombie();
            }
            // Records still to be added are never pointed at directly.
            boolean toBeAdded = mbo != null && mbo.toBeAdded();
            String fieldAttr = null;
            if (sourceControl != null) {
                fieldAttr = sourceControl.getProperty("dataattribute");
            }

            // The asset is pointed at and the system filter is cleared before its location's
            // hierarchy entry supplies the system id.
            if (!toBeAdded && mbo != null && mbo.isBasedOn("ASSET") && (fieldAttr == null || fieldAttr.equals(""))) {
                // point to the asset and open the system of its location
                ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                getMbo().setValueNull("systemid", 10L);
                fireStructureChangedEvent();
                SqlFormat sqf = new SqlFormat(mbo, "location=:location and siteid=:siteid");
                // The location is fetched through a named relationship built from the asset's own
                // location and siteid.
                MboRemote location = mbo.getMboSet("$getLocationSet", "LOCATIONS", sqf.format()).getMbo(0);
                if (location != null) {
                    MboSetRemote locHierarchySet = clientSession.getMXSession().getMboSet("LOCHIERARCHY");
                    // Query mode allows pattern matching; every other mode matches the location
                    // exactly.
                    if (!isQueryData) {
                        locHierarchySet.setQbeExactMatch(true);
                    }
                    locHierarchySet.resetQbe();
                    locHierarchySet.reset();
                    locHierarchySet.setQbe("LOCATION", location.getString("location"));
                    locHierarchySet.setQbe("SITEID", location.getString("siteid"));
                    MboRemote locMbo = locHierarchySet.getMbo(0);
                    if (locMbo != null) {
                        // The system id is written only when it differs, avoiding a needless
                        // change event.
                        if (!locMbo.getString("systemid").equals(getMbo().getString("systemid"))) {
                            getMbo().setValue("systemid", locMbo.getString("systemid"), 10L);
                        }
                        fireStructureChangedEvent();
                    }
                }
            } else if (!toBeAdded && mbo != null && mbo.isBasedOn("LOCATIONS")
                    && (fieldAttr == null || fieldAttr.equals(""))) {
                // The location's own hierarchy entry is preferred. When it has none, the location
                // record itself is pointed at.
                MboRemote tmp = mbo.getMboSet("LOCHIERARCHYSELF").getMbo(0);
                mbo = tmp != null ? tmp : mbo;
                if (mbo != null && !mbo.getString("systemid").equals(getMbo().getString("systemid"))) {
                    getMbo().setValue("systemid", mbo.getString("systemid"), 10L);
                }
                ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                fireStructureChangedEvent();
            } else if (sourceControl != null && mbo != null) {
                String dataAttribute = sourceControl.getProperty("dataattribute");
                // Only runs when the field has a value, or when default or query mode supplies one
                // from the set instead.
                if (dataAttribute != null && !dataAttribute.equals("")
                        && (!mbo.isNull(dataAttribute) || isDefaultData || isQueryData)) {
                    // The referenced object comes from the attribute's same-as object. For a
                    // relationship path, getRealSameAsObject resolves it. When still empty, the
                    // record's own type (ASSET or LOCATIONS) is used.
                    MboValueInfo mbvI = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(dataAttribute);
                    String sameAsObject = null;
                    if (mbvI != null) {
                        sameAsObject = mbvI.getSameAsObject();
                    } else {
                        sameAsObject = getRealSameAsObject(mbo, dataAttribute);
                    }
                    if (sameAsObject == null || sameAsObject.equals("")) {
                        if (mbo.isBasedOn("ASSET")) {
                            sameAsObject = "ASSET";
                        } else if (mbo.isBasedOn("LOCATIONS")) {
                            sameAsObject = "LOCATIONS";
                        }
                    }

                    if (sameAsObject != null && sameAsObject.equalsIgnoreCase("LOCATIONS")) {
                        String systemId = getMbo().getString("SYSTEMID");
                        String siteId = getMbo().getString("SITEID");
                        // When the source record is itself a hierarchy entry, its system and site
                        // replace the drill-down's, and the local copies follow for the queries
                        // below.
                        if (mbo.isBasedOn("LOCHIERARCHY")) {
                            String locHSysId = mbo.getString("systemid");
                            String locHSiteId = mbo.getString("siteid");
                            if (!systemId.equals(locHSysId)) {
                                getMbo().setValue("systemid", locHSysId, 10L);
                                systemId = locHSysId;
                            }
                            if (!siteId.equals(locHSiteId)) {
                                getMbo().setValue("siteid", locHSiteId, 11L);
                                siteId = locHSiteId;
                            }
                        }
                        // The value comes from the set's default, from its query, or from the
                        // record, according to the input mode.
                        String dataValue = "";
                        if (isDefaultData) {
                            dataValue = mbo.getThisMboSet().getDefaultValue(dataAttribute);
                        } else if (isQueryData) {
                            dataValue = mbo.getThisMboSet().getQbe(dataAttribute);
                        } else {
                            dataValue = mbo.getString(dataAttribute);
                        }
                        if (dataValue != null && !dataValue.equals("")) {
                            // Three searches in turn, for example with value L1 and site S. First:
                            // current system, L1, S. Then: L1 and S in any system. Then: the first
                            // row of the current system and site, rewritten to show L1 with no
                            // parent, as a placeholder.
                            MboSetRemote locHierarchySet = clientSession.getMXSession().getMboSet("LOCHIERARCHY");
                            // Owning the lookup set to the drill-down record ties the found entry
                            // to it.
                            locHierarchySet.setOwner(getMbo());
                            if (!isQueryData) {
                                locHierarchySet.setQbeExactMatch(true);
                            }
                            locHierarchySet.setQbe("SYSTEMID", systemId);
                            locHierarchySet.setQbe("LOCATION", dataValue);
                            locHierarchySet.setQbe("SITEID", siteId);
                            mbo = locHierarchySet.getMbo(0);
                            if (mbo == null) {
                                // not in the current system, look in any system
                                locHierarchySet.resetQbe();
                                locHierarchySet.reset();
                                locHierarchySet.setQbe("LOCATION", dataValue);
                                locHierarchySet.setQbe("SITEID", siteId);
                                mbo = locHierarchySet.getMbo(0);
                            }
                            if (mbo != null) {
                                if (!mbo.getString("systemid").equals(getMbo().getString("systemid"))) {
                                    getMbo().setValue("systemid", mbo.getString("systemid"), 10L);
                                }
                                ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                                fireStructureChangedEvent();
                            } else {
                                // no hierarchy entry at all, point to a placeholder for the location
                                locHierarchySet.resetQbe();
                                locHierarchySet.reset();
                                locHierarchySet.setQbe("SYSTEMID", systemId);
                                locHierarchySet.setQbe("SITEID", siteId);
                                mbo = locHierarchySet.getMbo(0);
                                if (mbo != null) {
                                    mbo.setValue("location", dataValue, 11L);
                                    mbo.setValue("parent", "", 11L);
                                    // The placeholder row is edited in memory and flagged before
                                    // it is pointed at.
                                    locHierarchySet.setFlag(8L, true);
                                    ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                                    fireStructureChangedEvent();
                                }
                            }
                        }
                    } else if (sameAsObject != null && sameAsObject.equalsIgnoreCase("ASSET")) {
                        // Assets are matched exactly on ASSETNUM within the drill-down's site;
                        // when nothing matches, the pointer is left unchanged.
                        String siteId = getMbo().getString("SITEID");
                        String dataValue = "";
                        if (isDefaultData) {
                            dataValue = mbo.getThisMboSet().getDefaultValue(dataAttribute);
                        } else if (isQueryData) {
                            dataValue = mbo.getThisMboSet().getQbe(dataAttribute);
                        } else {
                            dataValue = mbo.getString(dataAttribute);
                        }
                        if (dataValue != null && !dataValue.equals("")) {
                            MboSetRemote assetSet = clientSession.getMXSession().getMboSet("ASSET");
                            assetSet.setOwner(getMbo());
                            assetSet.setQbeExactMatch(true);
                            assetSet.setQbe("ASSETNUM", dataValue);
                            assetSet.setQbe("SITEID", siteId);
                            mbo = assetSet.getMbo(0);
                            if (mbo != null) {
                                ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                                fireStructureChangedEvent();
                            }
                        }
                    }
                }
            }
        } else if (bean != null && app.onListTab()) {
            MboRemote mbo = bean.getMboOrZombie();
            if (sourceControl != null && mbo != null) {
                String dataAttribute = sourceControl.getProperty("dataattribute");
                if (dataAttribute != null && !dataAttribute.equals("")) {
                    String attrValue = bean.getQbe(dataAttribute);
                    if ((attrValue == null || attrValue.equals("")) && !mbo.isZombie() && !isQueryData) {
                        attrValue = mbo.getString(dataAttribute);
                    }
                    // Unlike the detail-tab path, an empty same-as object is not replaced by the
                    // record's type, so nothing is pointed at in that case.
                    MboValueInfo mbvI = mbo.getThisMboSet().getMboSetInfo().getMboValueInfo(dataAttribute);
                    String sameAsObject = null;
                    if (mbvI != null) {
                        sameAsObject = mbvI.getSameAsObject();
                    } else {
                        sameAsObject = getRealSameAsObject(mbo, dataAttribute);
                    }

                    if (attrValue != null && !attrValue.equals("") && sameAsObject != null
                            && sameAsObject.equalsIgnoreCase("LOCATIONS")) {
                        String systemId = getMbo().getString("SYSTEMID");
                        String siteId = getMbo().getString("SITEID");
                        // The same three-step location search as the detail tab, but without an
                        // owner or the exact-match setting on the set.
                        MboSetRemote locHierarchySet = clientSession.getMXSession().getMboSet("LOCHIERARCHY");
                        locHierarchySet.setQbe("SYSTEMID", systemId);
                        locHierarchySet.setQbe("LOCATION", attrValue);
                        locHierarchySet.setQbe("SITEID", siteId);
                        mbo = locHierarchySet.getMbo(0);
                        if (mbo == null) {
                            locHierarchySet.resetQbe();
                            locHierarchySet.reset();
                            locHierarchySet.setQbe("LOCATION", attrValue);
                            locHierarchySet.setQbe("SITEID", siteId);
                            mbo = locHierarchySet.getMbo(0);
                        }
                        if (mbo != null) {
                            if (!mbo.getString("systemid").equals(getMbo().getString("systemid"))) {
                                getMbo().setValue("systemid", mbo.getString("systemid"), 10L);
                            }
                            ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                            fireStructureChangedEvent();
                        } else {
                            locHierarchySet.resetQbe();
                            locHierarchySet.reset();
                            locHierarchySet.setQbe("SYSTEMID", systemId);
                            locHierarchySet.setQbe("SITEID", siteId);
                            mbo = locHierarchySet.getMbo(0);
                            if (mbo != null) {
                                mbo.setValue("location", attrValue, 11L);
                                mbo.setValue("parent", "", 11L);
                                locHierarchySet.setFlag(8L, true);
                                ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                                fireStructureChangedEvent();
                            }
                        }
                    } else if (attrValue != null && !attrValue.equals("") && sameAsObject != null
                            && sameAsObject.equalsIgnoreCase("ASSET")) {
                        String siteId = getMbo().getString("SITEID");
                        // The asset lookup here does not set exact matching or an owner, unlike
                        // the detail-tab lookup.
                        MboSetRemote assetSet = clientSession.getMXSession().getMboSet("ASSET");
                        assetSet.setQbe("ASSETNUM", attrValue);
                        assetSet.setQbe("SITEID", siteId);
                        mbo = assetSet.getMbo(0);
                        if (mbo != null) {
                            ((ExtDrillDownRemote) getMbo()).setPointedMbo(mbo);
                            fireStructureChangedEvent();
                        }
                    }
                }
            }
        }
    }
        
	/**
	 * Shows one detail section according to the first related record found on the drill-down Mbo,
	 * checked in the order ASSET, LOCATION, PM. When none has a row, all three sections are
	 * hidden. Sections missing from the session are skipped.
	 */
	protected DataBeanListener sectionHandlerListener = new DataBeanListener() {
		/**
		 * Shows the details section that matches the selected object.
		 */
		@Override
		public void structureChangedEvent(DataBean speaker) {

        // The three control ids are looked up in the session each time the event fires.
        String extLocations = "extended_drilldown_location_details";
            String extAsset = "extended_drilldown_asset_details";
            String extPM  = "extended_drilldown_pm_details";
            
            ControlInstance extLocationsSection = clientSession.getControlInstance(extLocations);
            ControlInstance extAssetSection = clientSession.getControlInstance(extAsset);
            ControlInstance extPMSection  =clientSession.getControlInstance(extPM);
           

			try {
                // A RemoteException or MXException from these lookups ends the update without
                // raising an error.
                if(getMbo().getMboSet("ASSET").getMbo(0) != null) {
                    if(extLocationsSection!=null){extLocationsSection.setVisibility(false);}
                    if(extAssetSection!=null){extAssetSection.setVisibility(true);}
                    if(extPMSection!=null){extPMSection.setVisibility(false);}
                } else if(getMbo().getMboSet("LOCATION").getMbo(0) != null) {
                    if(extLocationsSection!=null){extLocationsSection.setVisibility(true);}
                    if(extAssetSection!=null){extAssetSection.setVisibility(false);}
                    if(extPMSection!=null){extPMSection.setVisibility(false);}
                } else if(getMbo().getMboSet("PM").getMbo(0) != null) {
                    if(extLocationsSection!=null){extLocationsSection.setVisibility(false);}
                    if(extAssetSection!=null){extAssetSection.setVisibility(false);}
                    if(extPMSection!=null){extPMSection.setVisibility(true);}
                } else {
                    if(extLocationsSection!=null){extLocationsSection.setVisibility(false);}
                    if(extAssetSection!=null){extAssetSection.setVisibility(false);}
                    if(extPMSection!=null){extPMSection.setVisibility(false);}
                }
              
            } catch (RemoteException e){
              
            } catch (MXException e) {
              
            }
        }
        
        // Data changes, such as the one fired by showPathToTop, refresh the sections the same way
        // as structure changes.
        @Override
        public void dataChangedEvent(DataBean speaker) {
            structureChangedEvent(speaker);
        }
    };

    /**
     * Acts only when the pointed record is a PM. A PM with an asset opens the by-asset dialog,
     * otherwise one with a location opens the by-location dialog. A PM with neither opens nothing.
     */
    public int showAssetWorkDetails() throws MXException, RemoteException {
        MboRemote mboSelected = ((ExtDrillDownRemote) getMbo()).getPointedMbo();
        if (mboSelected != null && mboSelected.isBasedOn("PM")) {
            if (!mboSelected.isNull("assetnum")) {
                RequestHandler.showDialog(sessionContext, "wopms_byasset");
            } else if (!mboSelected.isNull("location")) {
                RequestHandler.showDialog(sessionContext, "wopms_byloc");
            }
        }
        return EVENT_HANDLED;
    }

    // Resolves the same-as object of an attribute given as relationship.attribute
    public String getRealSameAsObject(MboRemote mbo, String attrWithRelShip) throws MXException, RemoteException {
        // The split is at the last dot. For example, "REL.LOCATION" yields relationship "REL" and
        // attribute "LOCATION", and "A.B.ATTR" looks up the relationship named "A.B".
        int lastDotPosition = attrWithRelShip.lastIndexOf(".");
        String actualAttr = "";
        String relationshipName = "";
        String parentName = mbo.getName();
        String sameAsObject = "";
        // Without a dot, the empty string is returned. It is also returned when the relationship
        // or the attribute is not found.
        if (lastDotPosition != -1) {
            actualAttr = attrWithRelShip.substring(lastDotPosition + 1);
            relationshipName = attrWithRelShip.substring(0, lastDotPosition);
            if (relationshipName != null && !relationshipName.equals("")) {
                MXSession s = getMXSession();
                // The relationship is matched exactly by name and by the record's object as its
                // parent; its CHILD names the object whose attribute is inspected.
                MboSetRemote relSet = s.getMboSet("MAXRELATIONSHIP");
                relSet.setQbe("NAME", relationshipName);
                relSet.setQbe("PARENT", parentName);
                relSet.setQbeExactMatch(true);
                MboRemote relMbo = relSet.getMbo(0);
                if (relMbo != null) {
                    String childName = relMbo.getString("CHILD");
                    MboSetRemote realSet = s.getMboSet(childName);
                    MboValueInfo mvi = realSet.getMboSetInfo().getAttribute(actualAttr);
                    if (mvi != null) {
                        sameAsObject = mvi.getSameAsObject();
                    }
                }
                // The relationship set is closed whether or not a row was found.
                relSet.close();
            }
        }
        return sameAsObject;
    }

    /**
     * Returns normally when the option is granted and throws access/NotAuthorizedForMbo otherwise.
     * It decides at the first step that applies: a hierarchy entry's child location, then the
     * current application's own option, then each application whose main table is maintable.
     */
    public void checkMoveAuth(MboRemote targetMbo, String optionName, 
        String maintable)
      throws MXException, RemoteException
    {
      boolean isOk = false;

      if (targetMbo.isBasedOn("LOCHIERARCHY"))
      {
        MboRemote location = targetMbo.getMboSet("CHILDLOCATIONS").
          getMbo(0);
        if (location != null)
        {
          // For a hierarchy entry with a child location, only the LOCATION application's option
          // decides; the steps below are not reached.
          isOk = location.sigopGranted("LOCATION", optionName);

          if (isOk)
            return;

          throw new MXAccessException("access", "NotAuthorizedForMbo");
        }
      }
      DataBean appBean = this.app.getAppBean();
      if (appBean != null)
      {
        AppInstance appIns = this.clientSession.getCurrentApp();

        // When the current application defines the option, it alone decides. On the list tab with
        // no current record, the zombie is checked against the upper-cased application name;
        // otherwise the app bean's own access is used.
        boolean optionInApp = appIns.isSigOption(optionName);

        if (optionInApp)
        {
          if ((this.app.onListTab()) && (appBean.getMbo() == null))
          {
            MboRemote tempZombie = appBean.getMboOrZombie();
            if (tempZombie != null)
              isOk = tempZombie.sigopGranted(this.app.getApp().toUpperCase(), optionName);


          }
          else
          {
            isOk = appBean.hasSigOptionAccess(optionName);
          }

          if (isOk)
            return;

          throw new MXAccessException("access", "NotAuthorizedForMbo");
        }

        isOk = false;
      }

      // Without a session, no application can be checked, so access is refused.
      MXSession s = getMXSession();
      if (s == null)
      {
        if (!isOk)
        {
          throw new MXAccessException("access", "NotAuthorizedForMbo");
        }

      }
      else
      {
        MboSetRemote maxAppSet = s.getMboSet("MAXAPPS");
        maxAppSet.setWhere("maintbname = '" + maintable + "'");
        // The reset applies the new where clause before the loop reads rows.
        maxAppSet.reset();

        // The loop reads rows 0, 1, 2 and so on until getMbo returns null, returning on the first
        // application that grants the option to targetMbo.
        int index = 0;
        for (MboRemote maxApp = maxAppSet.getMbo(0); maxApp != null; 
          maxApp = maxAppSet.getMbo(index))
        {
          String app = maxApp.getString("app");
          isOk = targetMbo.sigopGranted(app, optionName);

          if (isOk)
            return;

          index++;
        }
      }
      if (!isOk)
      {
        throw new MXAccessException("access", "NotAuthorizedForMbo");
      }
    }

	/**
	 * The tree is rooted at the pointed record when the first row is a drill-down record; that can
	 * be null when nothing is pointed at. Any other first row uses the inherited root.
	 */
	@Override
	public MboRemote getRootMbo() throws RemoteException, MXException {
		if (this.getMbo(0) != null && this.getMbo(0) instanceof ExtDrillDownRemote) {
			return ((ExtDrillDownRemote) this.getMbo(0)).getPointedMbo(); 
		} else {
			return super.getRootMbo();
		}
	}
    /**
     * Returns the paste target stored by the latest onPaste, or null before any paste.
     */
    public MboRemote getTargetMbo() throws RemoteException, MXException{
        return targetParentMbo;
    }
    
    /**
     * The target is stored before the checks, so it is kept even when the move is refused.
     * checkMoveAuth throws before any event is queued, so a denied move queues nothing.
     */
    public void onPaste(MboRemote targetParentMbo) throws RemoteException, MXException {
        this.targetParentMbo = targetParentMbo;
        MboRemote copiedMbo = getCopiedMbo();
        
        // Asset onto asset: MOVEASSET is checked on the target asset against applications whose
        // main table is ASSET.
        if (targetParentMbo.isBasedOn("ASSET") && copiedMbo.isBasedOn("ASSET")) {
            // 1. move asset under an asset
            checkMoveAuth(targetParentMbo, "MOVEASSET", "ASSET");
            WebClientEvent ev = new WebClientEvent("drilldown_moveswap", getId(), null, clientSession);
                   clientSession.queueEvent(ev);
        } else if (((targetParentMbo.isBasedOn("LOCHIERARCHY") || (targetParentMbo.isBasedOn("LOCATIONS"))) && copiedMbo.isBasedOn("ASSET"))) {
            //2.1 move asset to a location hierarchy, 2.2 move asset to a location
            checkMoveAuth(copiedMbo, "MOVEASSET", "ASSET");
            // Asset onto a location or hierarchy entry: MOVEASSET is checked on the copied asset
            // rather than on the target.
            WebClientEvent ev = new WebClientEvent("drilldown_moveswap", getId(), null, clientSession);
            clientSession.queueEvent(ev);
        } else if (((targetParentMbo.isBasedOn("LOCHIERARCHY") || targetParentMbo.isBasedOn("LOCATIONS")) && (copiedMbo.isBasedOn("LOCHIERARCHY") || copiedMbo.isBasedOn("LOCATIONS")))) {
             //3. move location
            checkMoveAuth(targetParentMbo, "VIEWPARENT", "LOCATIONS");
            // Location onto location: VIEWPARENT is checked on the target against applications
            // whose main table is LOCATIONS, and a location move event is queued instead of the
            // asset swap.
            WebClientEvent ev = new WebClientEvent("drilldown_movelocation", getId(), null, clientSession);
                   clientSession.queueEvent(ev);
        }  else {
            // Any other pairing only adds a warning to the drill-down set; no event is queued.
            getMbo().getThisMboSet().addWarning(new MXApplicationException("dojotree", "dragndropnotvalid"));
         }
    }

}
