/*
 * Builds an in-memory, non-persisted list of toolbar print entries for the current application.
 * init reads REPORT rows for this app that have a toolbar sequence, in sequence order. It keeps
 * those whose RUNTYPE translates to BIRT, that the user may run, and whose app has the RUNREPORTS
 * option. For each such report, each of its QL, DP and PAD flags adds a QuickPrint row through
 * createQPrintMbo, which init then fills with location, icon, sequence, description and type.
 * setDisableFlag must be called before init to suppress entry types, and init adds nothing when
 * the set has no app.
 */
package psdi.app.report.virtual;

import java.rmi.RemoteException;
import java.util.HashSet;

import psdi.app.report.ReportServiceRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.security.ProfileRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

public class QuickPrintSet extends NonPersistentMboSet implements QuickPrintSetRemote
{
    /**
     * Each code is both the name of the boolean attribute read from the report row and the value
     * stored in QUICKPRINTTYPE.
     */
    static String QUICK_LINK     = "QL";
    static String DIRECTPRINT_LINK     = "DP";
    static String DIRECTPRINT_WATTACH_LINK     = "PAD";
    
    /**
     * Icons written to TOOLBARICON, one per entry type in the same order as the codes above.
     */
    static String QL_IMAGE     = "nav_icon_overview.gif";
    static String DP_IMAGE     = "nav_icon_printtodefault.gif";
    static String PAD_IMAGE     = "nav_icon_printwithattachments.gif";
    
    /**
     * Placeholder location that createQPrintMbo writes; every branch in init then overwrites it
     * with the translated report location.
     */
    static String TOOLBAR_NONE     = "NONE";
    
    // 1 suppresses quick links, 2 suppresses direct print entries, 3 suppresses both
    private int disableFlag = 0;
    
    public QuickPrintSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * Supplies QuickPrint as the record class this set creates, which is what addAtEnd in
     * createQPrintMbo returns.
     */
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new QuickPrint(ms);    
    }

    public MboRemote getMbo(int index) throws MXException, RemoteException
    {
        return super.getMbo(index);
    }

    public void init() throws MXException, RemoteException
    {
        // Without an app there is no report filter or option lookup, so the set stays empty.
        if(this.getApp() != null){
            Translate translate = MXServer.getMXServer().getMaximoDD().getTranslator();
            ReportServiceRemote reportService = (ReportServiceRemote) MXServer.getMXServer().lookup("REPORT");
            MboSetRemote reportMboSet = MXServer.getMXServer().getMboSet("REPORT", this.getUserInfo());
            // The app name is bound through SqlFormat using the report appname attribute's format
            // instead of being spliced into the SQL text.
            SqlFormat sqf = new SqlFormat(this.getUserInfo(), "appname = :1 and toolbarsequence is not null");
            sqf.setObject(1, "report", "appname", this.getApp());
            reportMboSet.setWhere(sqf.format());
            reportMboSet.setOrderBy("toolbarsequence");
            // reset makes the new where clause and order take effect before the loop reads rows.
            reportMboSet.reset();
            // App options are fetched lazily once, at the first BIRT report, and reused for every
            // later report.
            HashSet options = null;
            MboRemote reportMbo = null;
            // Iterates until getMbo returns null past the last row, so rows come out in
            // toolbarsequence order.
            for(int iIndex=0; (reportMbo = reportMboSet.getMbo(iIndex)) != null; iIndex++){
                //only BIRT reports produce quick print objects
                if(!this.isaQuickPrintReport(reportMbo)){
                    continue;
                }
                // Run permission is checked per report name; both it and the RUNREPORTS app option
                // must hold, or the report adds no entries.
                boolean hasRunReportAuth = reportService.canRunThisReport(this.getUserInfo(), reportMbo.getString("REPORTNAME"), this.getApp());
                
                if(options==null) {
                    ProfileRemote profile = this.getProfile();
                    options = profile.getAppOptions(this.getApp());
                }
                if (!hasRunReportAuth || !options.contains("RUNREPORTS")) {
                    continue;
                }
                // Quick links are skipped when disableFlag is 1 or 3; 0 or any other value keeps
                // them.
                if(reportMbo.getBoolean(QUICK_LINK) && disableFlag != 1 && disableFlag != 3)
                {                    
                    MboRemote newQPrintRemote = this.createQPrintMbo(reportMbo);
                    // The report's QLLOC value is turned into the internal TOOLBARLOCATIONS value
                    // before it replaces the NONE default.
                    String qllocInt = translate.toInternalString("TOOLBARLOCATIONS", reportMbo.getString("QLLOC"));
                    newQPrintRemote.setValue("TOOLBARLOCATION", qllocInt, 11L);
                    newQPrintRemote.setValue("TOOLBARICON", QL_IMAGE, 11L);
                    // Sequence is (report sequence + 1) * 10 plus 1, 2 or 3 by type, so a report's
                    // entries stay together in type order: sequence 0 gives 11, 12, 13 and
                    // sequence 4 gives 51, 52, 53. A negative sequence leaves it blank.
                    if(reportMbo.getInt("TOOLBARSEQUENCE") > -1){
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", (reportMbo.getInt("TOOLBARSEQUENCE")+1)*10 + 1, 11L);
                    }
                    else {
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", "", 11L);
                    }
                    // The prefix is the title of the report set's QL attribute, giving a
                    // description of the form title, colon, report description.
                    newQPrintRemote.setValue("DESCRIPTION", reportMboSet.getMboValueInfoStatic("QL").getTitle() + ": " + reportMbo.getString("DESCRIPTION"), 11L);
                    newQPrintRemote.setValue("QUICKPRINTTYPE", QUICK_LINK, 11L);
                }
                // Direct print entries, with or without attachments, are skipped when disableFlag
                // is 2 or 3.
                if(reportMbo.getBoolean(DIRECTPRINT_LINK) && disableFlag != 2 && disableFlag != 3)
                {
                    MboRemote newQPrintRemote = this.createQPrintMbo(reportMbo);
                    String dplocInt = translate.toInternalString("TOOLBARLOCATIONS", reportMbo.getString("DPLOC"));
                    newQPrintRemote.setValue("TOOLBARLOCATION", dplocInt, 11L);
                    newQPrintRemote.setValue("TOOLBARICON", DP_IMAGE, 11L);
                    if(reportMbo.getInt("TOOLBARSEQUENCE") > -1){
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", (reportMbo.getInt("TOOLBARSEQUENCE")+1)*10 + 2, 11L);
                    }
                    else {
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", "", 11L);
                    }
                    newQPrintRemote.setValue("DESCRIPTION", reportMboSet.getMboValueInfoStatic("DP").getTitle() + ": " + reportMbo.getString("DESCRIPTION"), 11L);
                    newQPrintRemote.setValue("QUICKPRINTTYPE", DIRECTPRINT_LINK, 11L);
                }
                // A report with all three flags set yields three rows, because each branch calls
                // createQPrintMbo separately.
                if(reportMbo.getBoolean(DIRECTPRINT_WATTACH_LINK) && disableFlag != 2 && disableFlag != 3)
                {
                    MboRemote newQPrintRemote = this.createQPrintMbo(reportMbo);
                    String padlocInt = translate.toInternalString("TOOLBARLOCATIONS", reportMbo.getString("PADLOC"));
                    newQPrintRemote.setValue("TOOLBARLOCATION", padlocInt, 11L);
                    newQPrintRemote.setValue("TOOLBARICON", PAD_IMAGE, 11L);
                    if(reportMbo.getInt("TOOLBARSEQUENCE") > -1){
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", (reportMbo.getInt("TOOLBARSEQUENCE")+1)*10 + 3, 11L);
                    }
                    else {
                        newQPrintRemote.setValue("TOOLBARSEQUENCE", "", 11L);
                    }
                    newQPrintRemote.setValue("DESCRIPTION", reportMboSet.getMboValueInfoStatic("PAD").getTitle() + ": " + reportMbo.getString("DESCRIPTION"), 11L);
                    newQPrintRemote.setValue("QUICKPRINTTYPE", DIRECTPRINT_WATTACH_LINK, 11L);
                }
            }
            // Closes the temporary report set once every row has been turned into entries.
            reportMboSet.close();
        }
    }
    
    /**
     * Appends a new row without access checks and copies report identity and run settings into it.
     * It leaves location, icon, sequence, description and type for the calling branch in init to
     * set.
     */
    private MboRemote createQPrintMbo(MboRemote inReportMbo) throws RemoteException, MXException
    {
        MboRemote newRemote = this.addAtEnd(NOACCESSCHECK);
        newRemote.setValue("REPORTID", inReportMbo.getLong("REPORTID"), 11L);
        newRemote.setValue("REPORTNUM", inReportMbo.getLong("REPORTNUM"), 11L);
        newRemote.setValue("BASETABLENAME", inReportMbo.getString("BASETABLENAME"), 11L);
        newRemote.setValue("REPORTFOLDER", inReportMbo.getString("REPORTFOLDER"), 11L);
        newRemote.setValue("REPORTNAME", inReportMbo.getString("REPORTNAME"), 11L);
        newRemote.setValue("APPNAME", inReportMbo.getString("APPNAME"), 11L);
        newRemote.setValue("RUNTYPE", inReportMbo.getString("RUNTYPE"), 11L);
        // ATTACHEDDOC comes from the report's PAD flag, so every entry made from one report
        // carries the same value whatever its type.
        newRemote.setValue("ATTACHEDDOC", inReportMbo.getBoolean(DIRECTPRINT_WATTACH_LINK), 11L);
        newRemote.setValue("DESTINATIONFOLDER", inReportMbo.getString("DESTINATIONFOLDER"), 11L);
        newRemote.setValue("NOREQUESTPAGE", inReportMbo.getDouble("NOREQUESTPAGE"), 11L);
        newRemote.setValue("DETAIL", inReportMbo.getDouble("DETAIL"), 11L);
        newRemote.setValue("LANGCODE", inReportMbo.getString("LANGCODE"), 11L);
        newRemote.setValue("USEWHEREWITHPARAM", inReportMbo.getDouble("USEWHEREWITHPARAM"), 11L);
        newRemote.setValue("RECORDLIMIT", inReportMbo.getDouble("RECORDLIMIT"), 11L);
        newRemote.setFieldFlag("groupname", READONLY, true);
        newRemote.setValue("TOOLBARLOCATION", TOOLBAR_NONE, 11L);
        return newRemote;
    }
    /**
     * Translates RUNTYPE through the REPORTTYPES domain, using the report row as context, and
     * compares the result case-sensitively with BIRT.
     */
    private boolean isaQuickPrintReport(MboRemote inReportMbo) throws RemoteException, MXException
    {
        Translate translator = MXServer.getMXServer().getMaximoDD().getTranslator();
        String runType = translator.toInternalString("REPORTTYPES", inReportMbo.getString("RUNTYPE"), inReportMbo);
        return (runType.equals("BIRT"));
    }
    /**
     * Only entries built by a later init call are affected; rows already in the set are not
     * removed.
     */
    public void setDisableFlag(int flag) throws RemoteException {
        this.disableFlag = flag;
    }
}
