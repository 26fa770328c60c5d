/*
 * Backs the workflow designer screen in two directions: it turns the current process's node and
 * action records into an XML diagram for a browser canvas, and it turns canvas events (add, move,
 * select and delete of nodes and action lines) back into edits on two data beans. Each edit event
 * checks the mxe.webclient.wfdesigner.usewfapplet property, then reads either plain request
 * parameters (applet path) or a JSON "value" parameter (designer path). bindBeans looks up the
 * canvas control and its node and action beans once and keeps them for every later event. Process
 * commands such as validate, activate and enable go through performAction, which acts on the list
 * tab's records or on the current record, saves, and tells the client to redraw. The XML load
 * records the request's target id, and performAction's designer-path refresh later reuses it.
 */
package psdi.webclient.beans.wfdesign;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.CssFilterable;
import com.ibm.tivoli.maximo.miniapps.control.HasExtraResources;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.control.WebResource;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;

import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import psdi.mbo.MboConstants;
import psdi.mbo.MboData;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetData;
import psdi.server.MXServer;
import psdi.util.MXApplicationWarningException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.workflow.WFProcessRemote;

/**
 * Application bean for the designer page; through its two interfaces it also gives the mini-app
 * framework the designer stylesheets and a per-control CSS rewrite.
 */
public class WFDesignAppBean extends AppBean implements HasExtraResources, CssFilterable
{
	
  /**
   * Node and action data beans named by the canvas control's nodedatasrc and actiondatasrc
   * properties, set by bindBeans and used by every edit event; a non-null nodes marks the binding
   * as done.
   */
  private DataBean nodes = null;
  private DataBean actions = null;
  ControlInstance canvas = null;
  /**
   * Pixel scale for node coordinates, read once per bean from
   * mxe.webclient.wfdesigner.pixelsPerNode (default 80); buildBox multiplies stored coordinates by
   * it, so x 3 is drawn at X 240. A non-numeric property value makes construction throw
   * NumberFormatException.
   */
  private int offsetAmt = new Integer(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.pixelsPerNode", "80")).intValue();
  /**
   * Command names; each is also the name of the public event method that passes it to
   * performAction, and the key the two-argument performAction dispatches on.
   */
  private static final String ENABLE = "ENABLE";
  private static final String DISABLE = "DISABLE";
  private static final String DEACTIVATE = "DEACTIVATE";
  private static final String VALIDATE = "VALIDATE";
  private static final String ACTIVATE = "ACTIVATE";
  private static final String DELETABLE = "DELETABLE";
  private static final String NODELETE = "NODELETE";
  
  /**
   * Serialized label XML, built on the first successful loadLocalizedStringsResource call and
   * returned unchanged afterwards for this bean instance.
   */
  private String localizedStrings = null;
  /**
   * Control id from the last XML load request; performAction sends its wf.designer.refresh event
   * here, so before any load it is the empty string.
   */
  private String targetId="";
  
  public WFDesignAppBean() {
		super();
  }
	
  public void bindBeans(String targetControlId)
  {
	try {
		//already done
		if (nodes != null) {
			return;
		}
		
	    // canvas is assigned before the bean lookups; if a lookup throws, the trace is printed and
	    // nodes stays null, so the next call tries again.
	    this.canvas = clientSession.getControlInstance(targetControlId);
	      
	    this.nodes = clientSession.getDataBean(canvas.getProperty("nodedatasrc"));
	    this.actions = clientSession.getDataBean(canvas.getProperty("actiondatasrc"));
	} catch (Exception e) {
		e.printStackTrace();
	}
  }

  /**
   * Picks the applet or designer path from mxe.webclient.wfdesigner.usewfapplet (default "0"); a
   * value MXFormat cannot read as a boolean falls back to the designer path. movenode, deletenode,
   * addaction and deleteaction use the same switch.
   */
  public int addnode() throws RemoteException
  {
	  boolean useApplet = false;
	  try {
        // attempt to call it, but ok if it isn't set
		useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));
	  } catch (MXException e) {
		useApplet = false;
	  }
      if (useApplet) {
    	  return addNodeForApplet();
      } else {    	  
    	  return addNodeForWF();
      }
  }
	
  /**
   * Appends a node row and fills it from the plain request parameters node_x, node_y and
   * node_type. Any failure is reported through returnError, including one after the row was
   * inserted, and the inserted row is not removed here.
   */
  private int addNodeForApplet() throws RemoteException
  {
	HttpServletRequest request = this.clientSession.getRequest();
    
    String targetControlId = request.getParameter("targetid");

    bindBeans(targetControlId);

    try
    {
      this.nodes.insertAtEnd();
      String nodeX = request.getParameter("node_x");
      String nodeY = request.getParameter("node_y");
      String nodeType = request.getParameter("node_type");
      
      // set the new values
      this.nodes.setValue("xcoordinate", nodeX);
      this.nodes.setValue("ycoordinate", nodeY);
      // The node type is stored as "wf" plus the client's type, upper-cased and wrapped in
      // exclamation marks: node_type "task" becomes "!WFTASK!". buildBox later translates this
      // value through the WFNODETYPE domain.
      this.nodes.setValue("nodetype", "!" + ("wf" + nodeType).toUpperCase() + "!");
    }
    catch(Exception ex)
    {
      returnError(ex, targetControlId);
    }

    // Always returns EVENT_HANDLED, even after an error. Failures reach the client only through
    // the showerror event.
    return EVENT_HANDLED;

  }

  public int movenode() throws RemoteException
  {
    boolean useApplet = false;
	  try {
        // attempt to call it, but ok if it isn't set
		useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));
	  } catch (MXException e) {
		useApplet = false;
	  }
	  if (useApplet) {
		  return moveNodeForApplet();
	  } else {
	    return moveNodeForWF();
	  }
  }
  
  /**
   * Moves the node at node_row by writing node_x and node_y to that row, which is also made
   * current. Only MXException is caught, so a missing or non-numeric node_row escapes as
   * NumberFormatException.
   */
  private int moveNodeForApplet() throws RemoteException
  {
    HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    try
    {
      int nodeRow = Integer.parseInt(request.getParameter("node_row"));
      this.nodes.setCurrentRow(nodeRow);
      this.nodes.setValue(nodeRow, "xcoordinate", request.getParameter("node_x"));
      this.nodes.setValue(nodeRow, "ycoordinate", request.getParameter("node_y"));
    }
    catch (MXException ex)
    {
      returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;
  }

  /**
   * Makes a node current and records in the app's "selected" entry that a node, not an action, is
   * selected, then answers the canvas with acceptselect.
   */
  public int selectnode() throws RemoteException, IOException, ServletException
  {

    HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    String row;
    try
    {
      // node_row wins, and the row parameter is the fallback; when both are missing or empty, row
      // 0 is selected.
      row = request.getParameter("node_row");
      int nodeRow = 0;
      if ((row != null) && (!row.equals(""))) {
        nodeRow = Integer.parseInt(row);
      } else {
        row = request.getParameter("row");
        if ((row != null) && (!row.equals(""))) {
          nodeRow = Integer.parseInt(row);
        }
      }

      this.nodes.setCurrentRow(nodeRow);
      this.app.put("selected", "node");

      // For nodes, acceptselect carries an empty value; selectaction sends the action index
      // instead.
      WebClientRuntime.sendEvent(this.clientSession, targetControlId, "acceptselect", "");
    }
    catch (MXException ex)
    {
      returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;

  }

  public int deletenode() throws RemoteException, IOException, ServletException
  {
	  boolean useApplet = false;
	  try {
        // attempt to call it, but ok if it isn't set
		useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));
	  } catch (MXException e) {
		useApplet = false;
	  }
      if (useApplet) {
    	  return deleteNodeForApplet();
      } else {
    	  return deleteNodeForWF();
      }
  }
  
  /**
   * Makes node_row current and deletes it; any exception, including a null or non-numeric
   * node_row, goes to returnError.
   */
  private int deleteNodeForApplet() throws RemoteException, IOException, ServletException
  {
	HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    String nodeRow = request.getParameter("node_row");
    try
    {
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));
      this.nodes.delete(Integer.parseInt(nodeRow));
    }
    catch (Exception ex)
    {
        returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;

  }

  public int addaction() throws RemoteException, IOException, ServletException
  {
	  boolean useApplet = false;
	  try {
        // attempt to call it, but ok if it isn't set
		useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));
	  } catch (MXException e) {
		useApplet = false;
	  }
      if (useApplet) {
    	  return addActionForApplet();
      } else {
    	  return addActionForWF();
      }
  }
	
  /**
   * Creates an action line from a node: node_row picks the owning node, then a new action row gets
   * ispositive, ownernodeid and membernodeid from the request.
   */
  private int addActionForApplet() throws RemoteException, IOException, ServletException
  {
	HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    String nodeRow = request.getParameter("node_row");
    boolean createdAction = false;
    try
    {
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));

      this.actions.insertAtEnd();
      // Set right after the insert so the catch block knows there is a partly filled row to
      // discard.
      createdAction = true;
      this.actions.refreshTable();
      String isPositive = request.getParameter("action_positive");
      String ownerNodeId = request.getParameter("owner_node_id");
      String memberNodeId = request.getParameter("member_node_id");
      this.actions.setValue("ispositive", isPositive);
      this.actions.setValue("ownernodeid", ownerNodeId);
      this.actions.setValue("membernodeid", memberNodeId);
    }
    catch (Exception ex) {

      // Removes the inserted action so a failed add leaves no partial row; if that removal fails,
      // the error is only printed before the original error is reported.
      if (createdAction) {
        try
        {
          this.actions.deleteAndRemove();
        }
        catch (MXException e) {
          e.printStackTrace();
        }
      }
      returnError(ex, targetControlId);
    }
    return EVENT_HANDLED;

  }

  
  /**
   * Selects an action line: the node row goes current first, then the action bean is reloaded and
   * action_row made current. action_index is only echoed back in acceptselect.
   */
  public int selectaction() throws RemoteException, IOException, ServletException
  {
	HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);

    try
    {
      int nodeRow = Integer.parseInt(request.getParameter("node_row"));
      this.nodes.setCurrentRow(nodeRow);
      int actionRow = Integer.parseInt(request.getParameter("action_row"));
      int actionIndex = Integer.parseInt(request.getParameter("action_index"));

      // reloadTable runs after the node switch and before setCurrentRow on actions, so the action
      // row number is applied to freshly loaded rows.
      this.actions.reloadTable();
      this.actions.setCurrentRow(actionRow);
      this.app.put("selected", "action");

      WebClientRuntime.sendEvent(this.clientSession, targetControlId, "acceptselect", actionIndex + "");
    }
    catch (MXException ex)
    {
      returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;

  }

  public int deleteaction() throws RemoteException, IOException, ServletException
  {
	  boolean useApplet = false;
	  try {
        // attempt to call it, but ok if it isn't set
		useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));
	  } catch (MXException e) {
		useApplet = false;
	  }
      if (useApplet) {
    	  return deleteActionForApplet();
      } else {
    	  return deleteActionForWF();
      }
  }

  /**
   * Deletes action_row from the action bean after node_row has been made current; any exception
   * goes to returnError.
   */
  private int deleteActionForApplet() throws RemoteException, IOException, ServletException
  {
    HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    String actionRow = request.getParameter("action_row");
    String nodeRow = request.getParameter("node_row");
    try
    {
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));
      this.actions.delete(Integer.parseInt(actionRow));
    }
    catch (Exception ex)
    {
      returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;
  }
  
  /**
   * These accessors bind on first use, so a caller can get the beans before any edit event; after
   * the first bind the id argument has no effect.
   */
  public DataBean getNodes(String targetControlId)
  {
    bindBeans(targetControlId);

    return this.nodes;
  }
  
  public DataBean getActions(String targetControlId)
  {
    bindBeans(targetControlId);

    return this.actions;
  }

  public ControlInstance getCanvas(String targetControlId)
  {
    bindBeans( targetControlId );

    return this.canvas;
  }
  
  /**
   * Stores the zoom in the app bean's wfzoom attribute with NOACCESSCHECK. Returns false instead
   * of throwing when the write fails.
   */
  public boolean setZoom(String targetControlId, String zoomValue)
  {
    // stores the zoom value in the wfzoom attribute

	 boolean success = true;	    
    try {
        // bindBeans runs first, so a zoom change also binds the canvas beans if no edit event has
        // done so yet.
        bindBeans( targetControlId );
        this.setValue("wfzoom",  zoomValue, MboConstants.NOACCESSCHECK);
    } catch (Exception e) {
    	success = false;
    }
    
    return success;
  }

  /**
   * Sends a showerror event to the given control. MXException messages are localized through the
   * client session, and other exception types send an empty message, so the client gets the event
   * with no text.
   */
  private void returnError(Exception ex, String idErr)
  {
    if ((ex instanceof MXException)) {
      WebClientRuntime.sendEvent(this.clientSession, idErr, "showerror", this.clientSession.getMessage((MXException)ex));
    }
    else if ((ex instanceof MXApplicationWarningException)) {
      System.out.println("sending WARNING");

      WebClientRuntime.sendEvent(this.clientSession, idErr, "showerror", this.clientSession.getMessage((MXApplicationWarningException)ex));
    }
    else
    {
      WebClientRuntime.sendEvent(this.clientSession, idErr, "showerror", "");
    }
  }
  
  
  
  /**
   * Returns EVENT_HANDLED, as ENABLE does; the other command methods return void.
   */
  public int VALIDATE() throws MXException, RemoteException
  {
	  performAction(VALIDATE);
	  return EVENT_HANDLED;
  }
  /**
   * On the record tab, after activation, the APPSUPPORT dialog opens when the process reports
   * needAppSupport; on the list tab no such check is made.
   */
  public void ACTIVATE() throws MXException, RemoteException
  {
    performAction(ACTIVATE);  
    if (!app.onListTab()) {
 	 WFProcessRemote proc = (WFProcessRemote) getMbo();
 	 if (proc.needAppSupport()) {
 		 clientSession.loadDialog("APPSUPPORT");
 	 }
    }
  }
  public void DEACTIVATE() throws MXException, RemoteException
  {
    performAction(DEACTIVATE);
  }
  
  
  public int ENABLE() throws MXException, RemoteException {
	  performAction(ENABLE);
	  return EVENT_HANDLED;
  }
  
  /**
   * Maps a command name to one call on the process; a name not in the list does nothing. DELETABLE
   * and NODELETE both call setDeletableFlag, with true and false.
   */
  private void performAction(WFProcessRemote proc, String action) throws RemoteException, MXException {
	  //DISABLE, ENABLE, DEACTIVATE, VALIDATE, ACTIVATE, DELETABLE, NODELETE
	  
	  if (action.equals(DISABLE)) {
    	proc.disableProcess(); 
    } else if (action.equals(ENABLE)) {
  	  proc.enableProcess();
    } else if (action.equals(DEACTIVATE)) {
  	  proc.deactivateProcess();
    } else if (action.equals(VALIDATE)) {
  	  proc.validateProcess();
    } else if (action.equals(ACTIVATE)) {
  	  proc.makeProcessActive();
    } else if (action.equals(DELETABLE)) {
    	proc.setDeletableFlag(true);
    } else if (action.equals(NODELETE)) {
  	  proc.setDeletableFlag(false);
    }

  }
  
  /**
   * Runs a command either on records in the list tab's results or on the current record, then
   * saves and asks the client view to redraw.
   */
  private void performAction(String action) throws RemoteException, MXException
  {

	  // Unlike in the event dispatchers, a property value MXFormat rejects is not caught here and
	  // propagates as MXException.
	  boolean useApplet = MXFormat.stringToBoolean(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.wfdesigner.usewfapplet", "0"));


    // The list branch runs only when the results hold records for the action; on the list tab
    // without such records nothing happens.
    if ((this.app.onListTab()) && (this.app.getResultsBean().hasRecordsForAction()))
    {
      // runLongOp is given this bean and the action name, and the record loop runs only when it
      // returns true.
      if (clientSession.runLongOp(this, action))
      {
        WFProcessRemote proc;
  
        // When the results table's state flag 32768 is set, only records whose isSelected is true
        // are processed; otherwise every record in the results is.
        boolean tableSelectOn = this.app.getResultsBean().getTableStateFlags().isFlagSet(32768L);
        
        int i = 0;
        // Walks the results by index until getMbo returns null, so no record count is needed.
        for (proc = (WFProcessRemote)this.app.getResultsBean().getMbo(i); proc != null; proc = (WFProcessRemote)this.app.getResultsBean().getMbo(i))
        {
          if ((!tableSelectOn) || ((tableSelectOn) && (proc.isSelected()))) {
        	  performAction(proc, action);
          }

          i++;
        }
      }
      // Save, refresh and redraw wait until the long operation reports completion. The applet gets
      // updateapplet at the canvas id stored under wfCanvasId; the designer gets
      // wf.designer.refresh at targetId.
      if (clientSession.hasLongOpCompleted()) {
        this.app.getResultsBean().save();
        this.app.getResultsBean().refreshTable();
        if (useApplet) {
        	  WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null);        	
          } else {
        	  MiniAppControl.pushClientEvent(clientSession, targetId, "wf.designer.refresh", "");
          }        	
      }
    }
    else if (!this.app.onListTab()) {
      // Pending edits are saved before the command, so it runs against the stored state of the
      // record.
      if (toBeSaved()) {
        save();
      }
      WFProcessRemote proc = (WFProcessRemote)getMbo();
      if (proc != null) {
        performAction(proc, action);
        
        // The applet path saves through the process's own set and marks the results record
        // changed; the designer path uses this bean's save and pushes a refresh to targetId, which
        // is set only by an XML load.
        if (useApplet) {
        	  proc.getThisMboSet().save();
              fireDataChangedEvent();
              if (this.app.getResultsBean() != null) {
                this.app.getResultsBean().recHasChanged();
              }
              WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null);
        } else {
              save();
              MiniAppControl.pushClientEvent(clientSession, targetId, "wf.designer.refresh", "");
        }
      }
    }
  }
  
  
  public void DISABLE() throws MXException, RemoteException
  {
	  performAction(DISABLE);
  }
  
   public void DELETABLE() throws MXException, RemoteException
  {
    performAction(DELETABLE);
  }
  public void NODELETE() throws MXException, RemoteException
  {
    performAction(NODELETE);
  }
  
  /**
   * Saves a new or modified process first, so createRevision runs after pending changes are
   * written. When a revision comes back, the bean's row is realigned with the set's current
   * position and the applet is told to redraw.
   */
  public void CREATEREV() throws MXException, RemoteException
  {
    WFProcessRemote proc = (WFProcessRemote)getMbo();
    if ((proc.isNew()) || (proc.toBeSaved()) || (proc.toBeUpdated())) {
      super.save();
    }

    if ((proc != null) && (proc.createRevision() != null)) 
    {
      setCurrentRow(getMboSet().getCurrentPosition());
      fireDataChangedEvent();
      WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null);
    }
  }
  
  /**
   * RESYNC, AUTOINIT and ATOINITCLR share one shape: one call on the current process, a
   * data-changed event, then updateapplet to the canvas id stored under wfCanvasId. None of them
   * saves.
   */
  public void RESYNC() throws MXException, RemoteException
  {
    WFProcessRemote proc = (WFProcessRemote)getMbo();
    if (proc != null) {
      proc.resynchronize();
      fireDataChangedEvent();
      WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null); 
    }
  }
  
  public void AUTOINIT() throws MXException, RemoteException
  {
	WFProcessRemote proc = (WFProcessRemote)getMbo();
    if (proc != null) {
      proc.makeAutoInitiate();
      fireDataChangedEvent();
      WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null);
    }
  }
  
  
  public void ATOINITCLR() throws MXException, RemoteException
  {
    WFProcessRemote proc = (WFProcessRemote)getMbo();
    if (proc != null) {
      proc.clearAutoInitiate();
      fireDataChangedEvent();
      WebClientRuntime.sendEvent(this.clientSession, (String)this.app.get("wfCanvasId"), "updateapplet", null);
    }
  }

  /**
   * Opens the VIEWSYNC dialog only for an active process; otherwise it shows the ViewSyncNotActive
   * message from the workflow group. Either way the event counts as handled.
   */
  public int VIEWSYNC() throws MXException, RemoteException
  {
    MboRemote proc = getMbo();
    if (!proc.getBoolean("ACTIVE"))
    {
      clientSession.showMessageBox(clientSession.getCurrentEvent(), "workflow", "ViewSyncNotActive", null);
    }
    else
    {
      clientSession.loadDialog("VIEWSYNC");
    }

    return EVENT_HANDLED;
  }
  
  /**
   * Three stylesheets: two from the libraries/designer folder one level above the mini-app base
   * URL, and one from the mini-app folder itself. For base /x/wf the first is
   * /x/wf/../libraries/designer/Designer.css.
   */
  @Override
  public List<WebResource> getExtraResources(String servletBaseUrl, String miniappBaseUrl)
  {
    return Arrays.asList(new WebResource[] {WebResource.newCSSResource(miniappBaseUrl + "/../libraries/designer/Designer.css"), 
    		WebResource.newCSSResource(miniappBaseUrl + "/../libraries/designer/TGLib.css"),
    		WebResource.newCSSResource(miniappBaseUrl + "/Shapes.css")});
   
  }
  
  /**
   * Replaces every literal ${id} in the stylesheet with the control's id, so its rules target that
   * instance; a null stylesheet yields an empty string.
   */
  @Override
  public String filterCss(String css, MiniAppControl control)
  {
    if (css == null)
    {
      css = "";
    }
    return css.replace("${id}", control.getId());
  }

  
  
  /**
   * Async event answered with text/xml, whose body is the diagram XML from loadMiniAppResource.
   */
  @MXEvent(value = "async_load_wfdesigner_xml_data", produces = "text/xml")
  public String loadWFDesignerXmlForProject(@MXEventParam("project") String project) {
	  return loadMiniAppResource();
  }

  /**
   * Stores the request's targetid in targetId before building, because later refreshes in
   * performAction use it. If building throws anything, the trace is printed and null is returned.
   */
  public String loadMiniAppResource() {
	    try {
	    	
			HttpServletRequest request = this.clientSession.getRequest();
			targetId = request.getParameter("targetid");
	    	
	    	return constructFlow();
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    return null;
  }
  
  /**
   * The annotation sets cache to Integer.MAX_VALUE, and the method it calls also caches its result
   * in localizedStrings.
   */
  @MXEvent(value = "async_load_wfdesigner_string_data", produces = "text/xml", cache = Integer.MAX_VALUE)
  public String loadWFDesignerStringsForProject(@MXEventParam("project") String project) {
	  return loadLocalizedStringsResource();
  }

  /**
   * Builds a Designer/Lang document with an empty Alert child and with Text, Menu and MenuButtons
   * children that carry localized labels as attributes. It then serializes the document. On
   * failure it returns null and leaves the cache empty, so the next call builds again.
   */
  public String loadLocalizedStringsResource() {
		//cache strings
		if (localizedStrings == null) {
		   	try  {            
		       DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
		       DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
		         
		       // root elements
		       Document doc = docBuilder.newDocument();
		       Element rootElement = doc.createElement("Designer");
		       doc.appendChild(rootElement);
		       Element lang = doc.createElement("Lang");
		       rootElement.appendChild(lang);
		       Element alert = doc.createElement("Alert");
		       lang.appendChild(alert);
		       Element text = doc.createElement("Text");
		       lang.appendChild(text);
		       Element menu = doc.createElement("Menu");
		       lang.appendChild(menu);
		       Element menuButtons = doc.createElement("MenuButtons");
		       lang.appendChild(menuButtons);
		   
		       // this is the text tip on mouse over
		       Attr attr = doc.createAttribute("CanDelete");
		       // Attribute names are the keys the client reads; each value is looked up in the
		       // workflow message group under its own key, which need not match the attribute
		       // name.
		       attr.setValue(clientSession.getMessage("workflow", "CanDelete"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("CanDeleteLine");
		       attr.setValue(clientSession.getMessage("workflow", "canDeleteLine"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("NoMenu");
		       attr.setValue(clientSession.getMessage("workflow", "NoMenu"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("ToolbarBoxTip");
		       attr.setValue(clientSession.getMessage("workflow", "ToobarBoxTip"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("CanvasBoxTip");
		       attr.setValue(clientSession.getMessage("workflow", "CanvasBoxTipShift"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("ZoomIn");
		       attr.setValue(clientSession.getMessage("workflow", "zoomin"));
		       text.setAttributeNode(attr);
		       attr = doc.createAttribute("ZoomOut");
		       attr.setValue(clientSession.getMessage("workflow", "zoomout"));
		       text.setAttributeNode(attr);        
		       attr = doc.createAttribute("ZoomActual");
		       attr.setValue(clientSession.getMessage("workflow", "actualsize"));
		       text.setAttributeNode(attr);
		   
		       // start of menu items                
		       attr = doc.createAttribute("PropertiesBox"); 
		       attr.setValue(clientSession.getMessage("workflow", "PropertiesBox"));
		       menu.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Delete"); 
		       attr.setValue(clientSession.getMessage("workflow", "Delete"));
		       menu.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Select"); 
		       attr.setValue(clientSession.getMessage("workflow", "Select"));
		       menu.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Deselect"); 
		       attr.setValue(clientSession.getMessage("workflow", "Deselect"));
		       menu.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("PropertiesLine"); 
		       attr.setValue(clientSession.getMessage("workflow", "PropertiesLine"));
		       menu.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("DeleteLine"); 
		       attr.setValue(clientSession.getMessage("workflow", "DeleteLine"));
		       menu.setAttributeNode(attr);
		   
		       // start of menu item buttons
		       attr = doc.createAttribute("Ok");
		       // Button labels come from the messagebox group, except Always and Never, which come
		       // from the workflow group.
		       attr.setValue(clientSession.getMessage("messagebox", "MSG_BTNOK"));
		       menuButtons.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Cancel");
		       attr.setValue(clientSession.getMessage("messagebox", "MSG_BTNCANCEL"));
		       menuButtons.setAttributeNode(attr);        
		   
		       attr = doc.createAttribute("Yes");
		       attr.setValue(clientSession.getMessage("messagebox", "MSG_BTNYES"));
		       menuButtons.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("No");
		       attr.setValue(clientSession.getMessage("messagebox", "MSG_BTNNO"));
		       menuButtons.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Always");
		       attr.setValue(clientSession.getMessage("workflow", "Always"));
		       menuButtons.setAttributeNode(attr);
		   
		       attr = doc.createAttribute("Never");
		       attr.setValue(clientSession.getMessage("workflow", "Never"));
		       menuButtons.setAttributeNode(attr);        
		        
		       // OMIT_XML_DECLARATION drops the leading <?xml ...?> line, so the string starts at
		       // <Designer>.
		       TransformerFactory tf = TransformerFactory.newInstance();
		       Transformer transformer = tf.newTransformer();
		       transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		       StringWriter writer = new StringWriter();
		       transformer.transform(new DOMSource(doc), new StreamResult(writer));
		       
		       // The cache is written only here, after a successful transform.
		       this.localizedStrings = writer.getBuffer().toString();
		       return this.localizedStrings;
		   	} catch (Exception e) {
		   		e.printStackTrace();
		   		return null;
		   	}
		} else {
			return this.localizedStrings;
		}

  }
  
  /**
   * Builds the diagram document: a Cfg element with canvas settings, a Boxes element with one B
   * per node row, and a Lines element with the L entries, then serializes it. Parser, transformer
   * and I/O errors are printed and yield null; MXException and RemoteException propagate.
   */
  private String constructFlow() throws RemoteException, MXException {
	    String docString = null;

	    try
	    {
	      DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	      DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

	      // root elements
	      Document doc = docBuilder.newDocument();
	      Element rootElement = doc.createElement("Designer");
	      doc.appendChild(rootElement);
	      boolean enabled = false;

	      // The enabled value of the app's current process decides whether the canvas is
	      // read-only; with no process it stays editable.
	      WFProcessRemote proc = (WFProcessRemote)this.app.getAppBean().getMbo();

	      if ((proc != null) && (proc.getMboValueData("enabled").getDataAsBoolean())) {
	        enabled = true;
	      }

	      // Cfg attributes are fixed strings, except for the four editing switches added below.
	      Element cfg = doc.createElement("Cfg");
	      rootElement.appendChild(cfg);
	      Attr attr = doc.createAttribute("MoveOrigin");
	      attr.setValue("0");
	      cfg.setAttributeNode(attr);
	      attr = doc.createAttribute("Padding");
	      attr.setValue("100");
	      cfg.setAttributeNode(attr);
	      attr = doc.createAttribute("Code");
	      attr.setValue("GTXDVWLEAORYUB");
	      cfg.setAttributeNode(attr);
	      attr = doc.createAttribute("Copying");
	      attr.setValue("0");
	      cfg.setAttributeNode(attr);
	      attr = doc.createAttribute("Grid");
	      attr.setValue("");
	      cfg.setAttributeNode(attr);
	      attr = doc.createAttribute("HideMenuUnused");
	      attr.setValue("0");
	      cfg.setAttributeNode(attr);

	      // if the workflow is enabled, don't allow editing
	      if (enabled) {
	        // Deleting, Editing, Dragging and Dropping are written only for an enabled process,
	        // each as "0"; otherwise these attributes are absent.
	        attr = doc.createAttribute("Deleting");
	        attr.setValue("0");
	        cfg.setAttributeNode(attr);
	        attr = doc.createAttribute("Editing");
	        attr.setValue("0");
	        cfg.setAttributeNode(attr);
	        attr = doc.createAttribute("Dragging");
	        attr.setValue("0");
	        cfg.setAttributeNode(attr);
	        attr = doc.createAttribute("Dropping");
	        attr.setValue("0");
	        cfg.setAttributeNode(attr);
	      }

	      Element boxes = doc.createElement("Boxes");
	      rootElement.appendChild(boxes);

	      Element lines = doc.createElement("Lines");
	      rootElement.appendChild(lines);

	      // Bean ids come from the JSON in the request's value parameter, not from bindBeans, so
	      // this works before any edit event has bound the fields. The nodes bean must be a
	      // NodesBean, because buildBox reads coordinates through getXCoord and getYCoord.
	      JSONObject values = JSONObject.parse(this.clientSession.getRequestParameter("value"));
	      String nodesId = (String) values.get("nodedatasrc");
	      String actionsId = (String) values.get("actiondatasrc");
	      NodesBean nodes = (NodesBean) clientSession.getDataBean(nodesId);
	      DataBean actions = clientSession.getDataBean(actionsId);
	      String[] actionAttributes = {"actionid","ownernodeid","membernodeid","ispositive","action","wfactionid" };

	      // The loop advances until setCurrentRow returns false. Afterwards the saved row is
	      // restored, so building the XML leaves the current node as it was.
	      int saveCurrentNodeRow = nodes.getCurrentRow();
	      for (int nodeRow = 0; nodes.setCurrentRow(nodeRow);nodeRow++)
	      {
	        // Each box's node_row is this loop index, the same number later events pass to
	        // setCurrentRow.
	        boxes.appendChild(buildBox(doc, nodes, new Integer(nodeRow).toString()));

	        int actionRow;
	        // Action data is fetched inside the node loop after each node becomes current: up to
	        // 2000 rows from row 0, with only the listed attributes. Rows marked for deletion are
	        // skipped, and action_row is the index within this fetched block.
	        MboSetData actionSetData = actions.getMboSetData(0, 2000, actionAttributes);
	        int actionDataSetCount = actionSetData.getMboDataCount();
	        for (actionRow = 0; actionRow < actionDataSetCount; actionRow++) {
	          MboData actionData = actionSetData.getMboData(actionRow);
	          if ((actionData != null) && (!actionData.toBeDeleted())) {
	            lines.appendChild(buildLine(doc, actionData, new Integer(actionRow).toString()));
	          }
	        }
	      }
	      nodes.setCurrentRow(saveCurrentNodeRow);
	    

	      TransformerFactory tf = TransformerFactory.newInstance();
	      Transformer transformer = tf.newTransformer();
	      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	      StringWriter writer = new StringWriter();
	      transformer.transform(new DOMSource(doc), new StreamResult(writer));
	      docString = writer.getBuffer().toString();
	      
	      
	    } catch (ParserConfigurationException pce) { 
		  pce.printStackTrace();
		} catch (TransformerException tfe) {
	      tfe.printStackTrace();
		} catch (IOException ioe ) {
	      ioe.printStackTrace();
		}    

	  return docString;
  }
  
  /**
   * Builds one B element for the current node row: Def, Width, Height, Background and R from the
   * node type, then id, node_row, scaled X and Y, the title text, and CanResize 0.
   */
  private Element buildBox(Document doc, NodesBean nodes, String idx)
  {
	Element box = doc.createElement("B");
	Attr attr = doc.createAttribute("Def");
	String type = nodes.getString("nodetype");
   	String internalType = "";	
	try {
     	// Stored node types are translated through the WFNODETYPE domain to internal values such
     	// as WFTASK. If that throws, internalType stays empty and no Def, Width, Height,
     	// Background or R is written.
     	internalType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("WFNODETYPE", type);
	} catch (Exception e) {
   		System.out.println("Internal node type not found for " + type);
   		e.printStackTrace();
	}
	
    // WFSTART is tested on its own and the other types in one else-if chain; because each internal
    // value is a distinct string, at most one shape block runs.
    if (internalType.equals("WFSTART")) {
      attr.setValue("ShapeStart");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("60");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#32CD32"); //green
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("-1,-0.5,1,0.5");
      box.setAttributeNode(attr);        
    }
    
    if (internalType.equals("WFSTOP")) {
      attr.setValue("ShapeStop");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("35");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#FF0000");  //red
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("10");
      box.setAttributeNode(attr);        
    } else if (internalType.equals("WFCONDITION")) {
      attr.setValue("ShapeCondition");        
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#FFFF00"); //yellow
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("0.5");
      box.setAttributeNode(attr);        
    } else if (internalType.equals("WFINPUT")) {
      attr.setValue("ShapeInput");                
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#F8F8FF"); //white
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("10,0,-10,0");
      box.setAttributeNode(attr);        
    } else if (internalType.equals("WFINTERACTION")) {
      attr.setValue("ShapeInteraction");                
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#B0C4DE"); //light steel blue
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("-10,10,20,0.5");
      box.setAttributeNode(attr);        
    } else if (internalType.equals("WFTASK")) {
      attr.setValue("ShapeTask");  
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#87CEFA"); //light blue
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("0.01");
      box.setAttributeNode(attr);            
    } else if (internalType.equals("WFWAIT")) {
      attr.setValue("ShapeWait");   
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("70");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#FFD700"); //gold
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("-0.5,-1,0.5,1");
      box.setAttributeNode(attr);
      
    } else if (internalType.equals("WFSUBPROCESS")) {
      attr.setValue("ShapeSubprocess");         
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Width");
      attr.setValue("50");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Height");
      attr.setValue("40");
      box.setAttributeNode(attr);
      attr = doc.createAttribute("Background");
      attr.setValue("#BA55D3"); //medium orchid
      box.setAttributeNode(attr);
      attr = doc.createAttribute("R");
      attr.setValue("10,0");
      box.setAttributeNode(attr);            
    }
    
    // id is the node's NODEID, which buildLine's From and To refer to; node_row is the bean row
    // index that move, select and delete events send back.
    attr = doc.createAttribute("id");
    String nodeid = nodes.getString("NODEID");
    attr.setValue(nodeid);
    box.setAttributeNode(attr);
    
    attr = doc.createAttribute("node_row");
    attr.setValue(idx);
    box.setAttributeNode(attr);

    attr = doc.createAttribute("X");
    // With the default offsetAmt of 80, xcoordinate 2 becomes X 160 and ycoordinate 5 becomes Y
    // 400.
    Integer xInt = new Integer( nodes.getXCoord() ).intValue() * this.offsetAmt;
    String xString = xInt.toString( );
    
    attr.setValue(xString);
    box.setAttributeNode(attr);
    attr = doc.createAttribute("Y");
    Integer yInt = new Integer( nodes.getYCoord() ).intValue() * this.offsetAmt;
    String yString = yInt.toString( );
    attr.setValue(yString);
    box.setAttributeNode(attr);

    attr = doc.createAttribute("Text");
    String nodeTitle = nodes.getString("title");
    // escape angle brackets in the title
   	if (nodeTitle.contains("<"))  {
   		// The DOM serializer escapes attribute text itself. Pre-escaping here means the client
   		// receives text like &amp;lt; and decodes it only one level.
   		nodeTitle =  nodeTitle.replaceAll("<", "&lt;");
   	}
   	if (nodeTitle.contains(">"))  {
   		nodeTitle =  nodeTitle.replaceAll(">", "&gt;");
   	}
   	
    attr.setValue(nodeTitle);
    box.setAttributeNode(attr);
    attr = doc.createAttribute("CanResize");
    attr.setValue("0");
    box.setAttributeNode(attr);
    
    return box;
  }
  
  /**
   * Builds one L element from fetched action data: Def is Even for positive actions, and NegEven
   * plus color #F00 for negative ones. Then come id from wfactionid, the action text, action_row,
   * and From and To node ids.
   */
  private Element buildLine(Document doc, MboData action,String idx) throws MXException
  {
	Element line = doc.createElement("L"); 
    String actionStr = action.getMboValueData("action").getData();
    // ISPOSITIVE must be exactly 1 for a positive line; any other value, such as 0, produces a
    // negative one.
    boolean isPositive = action.getMboValueData("ISPOSITIVE").getDataAsInt() == 1;

    Attr attr = doc.createAttribute("Def");
    if (isPositive)
    {
      if (!actionStr.equals(""))
        attr.setValue("Even");
      else
        attr.setValue("Even");
      line.setAttributeNode(attr);
    }
    else
    {
      if (!actionStr.equals(""))
        attr.setValue("NegEven");
      else {
        attr.setValue("NegEven");
      }
      line.setAttributeNode(attr);

      attr = doc.createAttribute("color");
      attr.setValue("#F00");
      line.setAttributeNode(attr);
    }
    
    attr = doc.createAttribute("id");
    String actionid = action.getMboValueData("wfactionid").getData();
    attr.setValue(actionid);
    line.setAttributeNode(attr);
    
    attr = doc.createAttribute("action");
    attr.setValue(actionStr);
    line.setAttributeNode(attr);
    
    attr = doc.createAttribute("action_row");
    attr.setValue(idx);
    line.setAttributeNode(attr);
      
    // From is the owning node and To the member node, matched against the id attribute buildBox
    // writes from NODEID.
    attr = doc.createAttribute("From");
    attr.setValue(action.getMboValueData("OWNERNODEID").getData());
    line.setAttributeNode(attr);
    
    attr = doc.createAttribute("To");
    attr.setValue(action.getMboValueData("MEMBERNODEID").getData());
    line.setAttributeNode(attr);

    return line;
  }
  
  
  
  /**
   * On the designer path, node_type, node_x and node_y come from the JSON value parameter and must
   * be JSON strings, because they are cast to String. An MXException shows a message box and
   * pushes wf.designer.refresh with the message, and is then also passed to returnError.
   */
  private int addNodeForWF() throws RemoteException
  {
	HttpServletRequest request = this.clientSession.getRequest();
    
    String targetControlId = request.getParameter("targetid");

    bindBeans(targetControlId);

    try
    {
      this.nodes.insertAtEnd();
      
      JSONObject values = JSONObject.parse(request.getParameter("value"));
      
      String nodeType = (String) values.get("node_type");
      
      
      // set the new values from the event parameters
      this.nodes.setValue("xcoordinate", (String) values.get("node_x"));
      this.nodes.setValue("ycoordinate", (String) values.get("node_y"));
      this.nodes.setValue("nodetype", "!" + ("wf" + nodeType).toUpperCase() + "!");
    }
    catch(Exception ex)
    {
      if (ex instanceof MXException) {
    	//allow a specific exception to show its message   
    	clientSession.showMessageBox(clientSession.getCurrentEvent(), (MXException) ex);
		MiniAppControl.pushClientEvent(clientSession, targetControlId, "wf.designer.refresh", ex.getLocalizedMessage());
      }
      returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;
  }
  
  /**
   * Unlike the other designer-path handlers, value here is the bare row number, not JSON.
   */
  private int deleteNodeForWF() throws RemoteException, IOException, ServletException
  {
	HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    String nodeRow = request.getParameter("value");
    try
    {
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));
      this.nodes.delete(Integer.parseInt(nodeRow));
    }
    catch (Exception ex)
    {
        if (ex instanceof MXException) {
          	//allow a specific exception to show its message   
          	clientSession.showMessageBox(clientSession.getCurrentEvent(), (MXException) ex);
    		MiniAppControl.pushClientEvent(clientSession, targetControlId, "wf.designer.refresh", ex.getLocalizedMessage());
        }
        returnError(ex, targetControlId);
    }

    return EVENT_HANDLED;

  }
  
  /**
   * node_row must arrive as a JSON integer, which the parser returns as Long; node_x and node_y
   * are cast to String. A parse IOException goes only to returnError, so the client gets showerror
   * with an empty message and no refresh.
   */
  private int moveNodeForWF() throws RemoteException
  {
    HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    try
    {
      JSONObject values = JSONObject.parse(request.getParameter("value"));
      
      int nodeRow = ((Long) values.get("node_row")).intValue();

      this.nodes.setCurrentRow(nodeRow);

      this.nodes.setValue(nodeRow, "xcoordinate", (String) values.get("node_x"));
      this.nodes.setValue(nodeRow, "ycoordinate", (String) values.get("node_y"));
    }
    catch (MXException ex)
    {
      //show the error and tell the client to refresh the designer
      clientSession.showMessageBox(clientSession.getCurrentEvent(), ex);
	MiniAppControl.pushClientEvent(clientSession, targetControlId, "wf.designer.refresh", ex.getLocalizedMessage());
      
      returnError(ex, targetControlId);
    } catch (IOException ioe) {
        returnError(ioe, targetControlId);    	
    }

    return EVENT_HANDLED;
  }
  
  /**
   * owner_node_id, member_node_id and node_row arrive as JSON integers (Long) and are turned into
   * strings for setValue; action_positive must be a JSON boolean and maps to "1" or "0".
   */
  private int addActionForWF() throws RemoteException, IOException, ServletException
  {
	HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    boolean createdAction = false;
    try
    {
    	JSONObject values = JSONObject.parse(request.getParameter("value"));
      
      String fromNode;
      String toNode;
      Long from = (Long) values.get("owner_node_id");
      Long to = (Long) values.get("member_node_id");
      fromNode = from.toString();
      toNode = to.toString();
      
      String nodeRow = ((Long) values.get("node_row")).toString();
      String isPositive = "1";
      // A missing action_positive fails the Boolean unboxing before any row is inserted, so
      // createdAction stays false and nothing is removed.
      if ((Boolean) values.get("action_positive")) {
    	  isPositive = "1";
      } else {
    	  isPositive = "0";
      }
      // The owning node row is made current before the insert, as on the applet path.
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));

      this.actions.insertAtEnd();
      createdAction = true;
      this.actions.refreshTable();

      this.actions.setValue("ispositive", isPositive);
      this.actions.setValue("ownernodeid", fromNode);
      this.actions.setValue("membernodeid", toNode);
    }
    catch (Exception ex)
    {
      if (createdAction) {
        try
        {
          this.actions.deleteAndRemove();
        }
        catch (MXException e) {
          e.printStackTrace();
        }
      }
      if (ex instanceof MXException) {
        	//allow a specific exception to show its message   
        	clientSession.showMessageBox(clientSession.getCurrentEvent(), (MXException) ex);
        	MiniAppControl.pushClientEvent(clientSession, targetControlId, "wf.designer.refresh", ex.getLocalizedMessage());
      }

      returnError(ex, targetControlId);
    }
    return EVENT_HANDLED;

  }
  
  /**
   * action_row and node_row arrive as JSON integers. A parse IOException is only printed, so no
   * showerror or refresh reaches the client; an MXException is shown and followed by a refresh and
   * showerror.
   */
  private int deleteActionForWF() throws RemoteException, IOException, ServletException
  {
    HttpServletRequest request = this.clientSession.getRequest();

    String targetControlId = request.getParameter("targetid");
    bindBeans(targetControlId);
    try
    {
      JSONObject values = JSONObject.parse(request.getParameter("value"));
      
      Long action = (Long)values.get("action_row");
      Long node = (Long)values.get("node_row");
      String actionRow = action.toString();
      String nodeRow =  node.toString();
      
      this.nodes.setCurrentRow(Integer.parseInt(nodeRow));
      this.actions.delete(Integer.parseInt(actionRow));
    }

    catch (IOException ioe) {
      ioe.printStackTrace();
	}
    catch (MXException mxe) {
      //show the error and tell the client to refresh the designer
      clientSession.showMessageBox(clientSession.getCurrentEvent(), mxe);
	MiniAppControl.pushClientEvent(clientSession, targetControlId, "wf.designer.refresh", mxe.getLocalizedMessage());
      
      returnError(mxe, targetControlId);
    	
	}

    return EVENT_HANDLED;
  }
}
