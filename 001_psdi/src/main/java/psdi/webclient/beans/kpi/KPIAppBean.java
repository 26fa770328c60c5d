/*
 * App bean for the KPI application. It builds the dial and trend charts for the current KPI and
 * keeps them in the app instance under fixed keys. It runs and saves KPIs, tracks which record the
 * charts were last drawn for, and opens linked KPIs and report dialogs. Every save first validates
 * trend settings and clears the portlet cache for the KPI name.
 */
package psdi.webclient.beans.kpi;

import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Vector;

import psdi.app.kpi.KPIRemote;
import psdi.app.kpi.KPIUtil;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXRowUpdateException;
import psdi.webclient.beans.startcntr.DialChartData;
import psdi.webclient.beans.startcntr.KPIGraph;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.WebClientEvent;

/**
 * App bean for the KPI application: chart data, saving and linked KPIs.
 */
public class KPIAppBean extends AppBean {
  /**
   * Tab named as the page's starttab when the app opens on a given record.
   */
  final static String START_TAB = "trend";

  /**
   * The old dial chart is removed first, so a missing or new KPI leaves no stale chart behind.
   * Returns the graph title, or null in those cases.
   */
  public String setKPIInfo() throws RemoteException, MXException {
    AppInstance app = clientSession.getCurrentApp();
    app.remove("kpimainchart");
    KPIRemote kpi = (KPIRemote) getMbo();
    if (kpi == null || kpi.isNew()) {
      return null;
    }
    KPIGraph kpiGraph = new KPIGraph(kpi.kpiInfo(), false, clientSession);
    String graphTitle = kpiGraph.getTitle();
    DialChartData chartData = kpiGraph.makeDialChartData();
    if (chartData != null) {
      app.put("kpimainchart", chartData);
    }
    kpiGraph = null;
    return graphTitle;
  }

  /**
   * Builds the trend chart from the comparison KPIs, both custom date bounds, the trend range and
   * the record id, and stores it under kpitrendchart. Always returns null.
   */
  public String setTrendGraphInfo() throws RemoteException, MXException {
    AppInstance app = clientSession.getCurrentApp();
    app.remove("kpitrendchart");
    KPIRemote kpi = (KPIRemote) getMbo();
    if (kpi == null || kpi.isNew()) {
      return null;
    }
    KPITrendGraph graphInfo = new KPITrendGraph(kpi.getComparisionKPIs(), kpi.
        getCustomDates(true), kpi.getCustomDates(false), kpi.getTrendRange(),
                                                kpi.getUniqueIDValue(),
                                                clientSession);
    LineChartData graph = graphInfo.makeChartData();
    if (graph != null) {
      app.put("kpitrendchart", graph);
    }
    return null;
  }

  /**
   * The KPI is run, then saved, then its dial chart is rebuilt from the new values.
   */
  public void updatekpis() throws MXException, RemoteException {
    KPIRemote kpi = (KPIRemote) getMbo();
    kpi.run();
    save();
    setKPIInfo();
  }

  /**
   * Gives an empty Vector for a missing or new KPI, so callers can iterate without a null check.
   */
  public Vector getKPIInfo() throws RemoteException, MXException {
    KPIRemote kpi = (KPIRemote) getMbo();
    if (kpi == null || kpi.isNew()) {
      return new Vector();
    }
    return kpi.kpiInfo();
  }

  /**
   * Grouping is turned off and at most two fraction digits are kept, using the session locale's
   * symbols. Example: 1234.567 gives 1234.57 where the separator is a period.
   */
  public String formatNumber(double dNumber) {
    DecimalFormat nf = new DecimalFormat();
    nf.setGroupingSize(0);
    nf.setMaximumFractionDigits(2);
    DecimalFormatSymbols dfs = new DecimalFormatSymbols(clientSession.getLocale());
    nf.setDecimalFormatSymbols(dfs);
    char separator = dfs.getDecimalSeparator();
    String sNumber = nf.format(dNumber);
    if (sNumber.indexOf(separator) != -1) {
      if (sNumber.endsWith(separator + "0")) {
        sNumber = sNumber.substring(0, sNumber.indexOf(separator));
      }
      else if (sNumber.endsWith("0")) {
        sNumber = sNumber.substring(0, sNumber.indexOf("0"));
      }
    }
    return sNumber;
  }

  /**
   * The argument must be a Double. Any other type throws ClassCastException, and null throws
   * NullPointerException.
   */
  public double getDouble(Object dNumber) {
    Double number = (Double) dNumber;
    return number.doubleValue();
  }

  public boolean isNewKPI() {
    if (isNewRow()) {
      return true;
    }
    return false;
  }

  /**
   * Trend validation runs before anything else. A concurrent row update is turned into the
   * kpiConcurrentSave message.
   */
  public synchronized void save() throws MXException {
    validateTrendInfo();
    try {
      // Nothing to save without a current record
      if (getMbo() == null) {
        return;
      }
      clientSession.clearPortletCacheOnKPIChange(getMbo().getString("kpiname"));
      super.save();
    }
    catch (MXRowUpdateException mxr) {
      throw new MXApplicationException("kpi", "kpiConcurrentSave");
    }
    catch (RemoteException e) { e.printStackTrace();}
  }

  //When saving from the viewer do not prompt, just save and continue
  public boolean saveYesNoCheck() throws MXException {
    // The message return and its id are preset only when the app id is kpiviewer. Any other app
    // goes straight to the inherited check.
    AppInstance app = clientSession.getCurrentApp();
    if ("kpiviewer".equalsIgnoreCase(app.getId())) {
      WebClientEvent event = clientSession.getCurrentEvent();
      event.setMessageReturn(16);
      event.setMessageReturnId("savecontinueid");
    }
    return super.saveYesNoCheck();
  }

  /**
   * Remembers the last drawn record id under lastkpiid. Example: if the stored id is 12 and the
   * current one is 15, it stores 15 and returns true; the next call with 15 returns false. The
   * first call always returns true.
   */
  public boolean refreshChart() throws MXException, RemoteException {
    if (app.containsKey("lastkpiid")) {
      String currentId = Long.toString(getUniqueIdValue());
      String lastId = app.get("lastkpiid").toString();
      if (!lastId.equals(currentId)) {
        app.put("lastkpiid", currentId);
        return true;
      }
      return false;
    }
    app.put("lastkpiid", Long.toString(getUniqueIdValue()));
    return true;
  }

  /**
   * Does nothing when there is no current record.
   */
  public void validateTrendInfo() throws MXException {
    try {
      KPIRemote kpi = (KPIRemote) getMbo();
      if (kpi != null) {
        kpi.validateTrendInfo();
      }
    }
    catch (RemoteException e) { e.printStackTrace(); }
  }

  /**
   * Sets the starttab to Trend when the app is opened for a specific KPI record.
   */
  public void initializeApp() throws MXException, RemoteException {
    super.initializeApp();
    if (this.creatingEvent.getUniqueId() >= 0) {
      app.getCurrentPage().put("starttab", START_TAB);
    }
  }

  /**
   * A blank linkto does nothing. Otherwise the query-by-example filter is cleared, the linked
   * KPI's id is found by name for this user, and the bean moves to that record.
   */
  public void openlinkedkpi() throws MXException , java.rmi.RemoteException
  {
	  long linkedKPIId;
	  String slinkedKPI = getString("linkto");
	  if(slinkedKPI.equals("")){
		  return;
	  }
	  mboSetRemote.resetQbe();
	  linkedKPIId= KPIUtil.getKPIUniqueId(slinkedKPI, clientSession.getUserInfo());
	  getMboForUniqueId(linkedKPIId);
  }
  /**
   * The event value picks the dialog. Example: value 2 opens reportd2. A dialog that is not found
   * shows the repappnoxml message with the dialog name.
   */
  public int openreport() throws MXException, RemoteException {
	    String reportNumber = clientSession.getCurrentEvent().getValueString();
	    String reportDialogName = "reportd" + reportNumber;
	    ControlInstance lookup = clientSession.findDialog(reportDialogName);
	    if (lookup == null) {
	      String[] params1 = { reportDialogName };
	      clientSession.showMessageBox(clientSession.getCurrentEvent(), "reports",
	                                   "repappnoxml", params1);
	      return EVENT_HANDLED;
	    }
	    clientSession.loadDialog(reportDialogName);
	    return EVENT_HANDLED;
	  }
}
