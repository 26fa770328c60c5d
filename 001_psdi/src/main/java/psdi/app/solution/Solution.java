package psdi.app.solution;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashSet;

import psdi.app.ticket.SRSetRemote;
import psdi.app.ticket.TicketSpecSet;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.StatefulMbo;
import psdi.mbo.StatusHandler;
import psdi.server.MXServer;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 Designed to hold solution information
 */
@SuppressWarnings("deprecation")
public class Solution extends StatefulMbo implements SolutionRemote
{
    /**
     * Solution
     *
     * This constructor should be used when creating a new solution.
     *
     * @param	MboSet	Solution MboSet
     * @return	None
     * @throws	RemoteException
     */
    public Solution(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * init
     *
     * This function disallows direct editing of the Status field.  The
     * field can only be changed via the status change logic.
     *
     * @param	None
     * @return	None
     * @throws	MXException
     */
    public void init() throws MXException
    {
        super.init();
        // Status is made read-only so that it can only change through changeStatus and the status
        // handler, never by direct editing.
        setFieldFlag("status", READONLY, true);
    }

    /**
     * add
     *
     * This function will simply set the default values on the status, statusdate,
     * changeby and changedate fields.
     *
     * @param	None
     * @return	None
     * @throws	MXException, RemoteException
     */
    public void add() throws MXException, RemoteException
    {
        Date currentDate = MXServer.getMXServer().getDate();
        // New solutions always start in the external value mapped to the internal DRAFT status of
        // the SOLUTIONSTATUS list.
        setValue("status", getTranslator().toExternalDefaultValue("SOLUTIONSTATUS", "DRAFT", this), 11L);
        setValue("statusdate", currentDate, 11L);
        setValue("changeby", getUserInfo().getUserName(), 11L);
        setValue("changedate", currentDate, 11L);
    }

    /**
     * Shared by every Solution in the server and filled once on first use. The flag is set before
     * the names are added, so two threads racing on first use may see a partly filled set.
     */
    private static HashSet skipFieldCopy = new HashSet();
    private static boolean isHashSetLoaded = false;

    /**
     * duplicate
     *
     * Making a copy of all signifigant fields.  Fields listed in the skip set are not copied.
     *
     * @param	None
     * @return	MboRemote
     * @throws	MXException, RemoteException
     */
    public MboRemote duplicate() throws MXException, RemoteException
    {
        // The skip set is loaded lazily here because skipCopyField depends on it while copy() runs
        // below.
        if (!isHashSetLoaded)
        {
            loadSkipFieldCopyHashSet();
        }

        MboRemote newSolutionRemote = null;

        // copy() consults skipCopyField, so the solution key, status and status date are not
        // carried over to the duplicate.
        newSolutionRemote = copy();

        // copy the solution spec...
        MboSetRemote mySolutionSpecSetRemote = getMboSet("SOLUTIONSPECCLASS");
        // Spec classes are copied after the parent copy exists, so the new rows attach to the new
        // solution's relationship set.
        mySolutionSpecSetRemote.copy(newSolutionRemote.getMboSet("SOLUTIONSPECCLASS"));

        return newSolutionRemote;
    }

    /**
     + Delete the solution and its associated doc links.
     + Parms: the access modify flags
     + Return: none
     + Throws: MXException, RemoteException
     */
    public void delete(long accessModifier) throws MXException, RemoteException
    {
        // Doclinks are removed only after the parent delete has been accepted, so a refused delete
        // leaves the links in place.
        super.delete(accessModifier);
        deleteAssociatedRecords();
    }

    /**
     + deleteAssociatedRecords()
     + Deletes any doclinks associated with the solution.
     + Parms: None
     + Return: None
     + Throws: MXException, RemoteException
     */
    private void deleteAssociatedRecords() throws MXException, RemoteException
    {
        // Get MboSet for the doclinks...
        MboSetRemote myDocLinksSetRemote = getMboSet("DOCLINKS");

        // Delete all the doclinks records
        myDocLinksSetRemote.deleteAll(NOACCESSCHECK);
    }

    /**
     * loadSkipFieldCopyHashSet (static method)
     *
     * The hashset is used as a switch to test if a supplied field is
     * to be skipped in the duplication routine.  This is the way to
     * turn off copy for fields which may be computed or easy to establish
     * in the child.
     *
     * @param	None
     * @return	None
     */
    private static void loadSkipFieldCopyHashSet()
            throws MXException, RemoteException
    {
        // Names are stored in upper case because skipCopyField compares them with a case-sensitive
        // contains on the attribute name.
        isHashSetLoaded = true;

        skipFieldCopy.add("SOLUTION");
        skipFieldCopy.add("STATUS");
        skipFieldCopy.add("STATUSDATE");
    }

    /**
     * skipCopyField
     *
     * When copying the fields, a check is done to see if the field should be skipped.
     *
     * @param	MboValueInfo mvi
     * @return	boolean
     * @throws	MXException, RemoteException
     */
    protected boolean skipCopyField(MboValueInfo mvi)
            throws MXException, RemoteException
    {
        // A field is skipped only when its name exactly matches an entry, for example "STATUS" but
        // not "status".
        if (skipFieldCopy.contains(mvi.getName()))
        {
            return true;
        }
        return false;
    }

    /**
     * getStatusHandler
     *
     * A function for attaching status specific logic.
     *
     * @param	none
     * @return	StatusHandler
     * @throws	none
     */
    protected StatusHandler getStatusHandler()
    {
        return new SolutionStatusHandler(this);
    }

    /**
     * getStatusListName
     *
     * @return the status list name
     */
    public String getStatusListName()
    {
        return "SOLUTIONSTATUS";
    }

    /**
     * changeStatus
     *
     * Changes the status and adds a success warning to the set, or
     * throws a failure message wrapping the cause.
     *
     * @throws	MXException, RemoteException
     */
    public void changeStatus(String newStatus, Date changeDate, String memo, long accessModifier)
            throws MXException, RemoteException
    {
        MXException caughtException = null;
        // The set is kept so that the success warning can be attached to it after the status
        // change goes through.
        MboSet thisMboSet = getThisMboSet();
        Object[] params =
        {
            getString("SOLUTION"), newStatus
        };

        /*
         * If systems uses a right to left language, adjust the parameters
         * accordingly.
         */
        if (BidiUtils.isBidiEnabled())
        {
            // With bidirectional text enabled, both message parameters are wrapped for the user's
            // language before any message is built, so the success and failure texts show them the
            // same way.
            params[0] = BidiUtils.buildAndPush(getMboSetInfo(), "SOLUTION",
                    (String) params[0], getUserInfo().getLangCode());
            params[1] = BidiUtils.buildAndPush("", "", newStatus, getUserInfo()
                    .getLangCode());
        }

        try
        {
            // Any failure, including runtime errors, is wrapped in one StatusChangeFailure message
            // that names the solution and target status and keeps the cause.
            super.changeStatus(newStatus, changeDate, memo, accessModifier);
        }
        catch (Throwable thrownObject)
        {
            caughtException = new MXApplicationException(
                    "solution", "StatusChangeFailure", params, thrownObject);
            throw caughtException;
        }

        // The success notice is a warning on the set, not an exception, so the status change stays
        // in place.
        thisMboSet.addWarning(new MXApplicationException("ticket",
                "StatusChangeSuccess", params));
    }

    /**
     * getStatusHistory
     *
     * Returns the status history set of the solution.
     *
     * @throws	MXException, RemoteException
     */
    protected MboSetRemote getStatusHistory() throws MXException, RemoteException
    {
        return getMboSet("SOLUTIONSTATUS");
    }

    /**
     * clearClassification
     *
     * Sets classification to a null value for the field.
     *
     * @throws	MXException, RemoteException
     */
    public void clearClassification() throws RemoteException, MXException
    {
        // This flag value is passed to setValueNull for classification, where 11L is used for
        // other system-set fields.
        setValueNull("classstructureid", 18L);
    }

    /**
     * newSR
     *
     * Creates an SR based data from the Solution.
     * Passes the Solution data to the SR..
     *
     * @throws	MXException, RemoteException
     */
    public void newSR() throws MXException, RemoteException
    {
        Date currentDate = MXServer.getMXServer().getDate();
        // "1=1" gives an unfiltered SR set that is used only to add the new record.
        SRSetRemote srSet = (SRSetRemote) getMboSet("$SR", "SR", "1=1");
        MboRemote srMbo = srSet.add();

        srMbo.setValue("origrecordid", getString("solution"), 11L);
        srMbo.setValue("origrecordclass", "SOLUTION", 11L);
        // Classification is set with 10L, where the origin fields use 11L.
        srMbo.setValue("classstructureid", getString("classstructureid"),
                10L);

        // Set the description for the spec set..
        TicketSpecSet tktSpecSet = (TicketSpecSet) srMbo.getMboSet("TICKETSPEC");
        // When there is no ticket spec set, only the description step is skipped here; the loop
        // below still calls add on it.
        if (tktSpecSet != null)
        {
            tktSpecSet.setDescGenerated(getString("description"));
        }

        // Access the Solution Spec set.
        MboSetRemote solnSpecSet = getMboSet("SOLUTIONSPEC");
        MboRemote solSpecMbo;
        MboRemote tktSpecMbo;

        // If one exists, copy the SolutionSpec values into this ticketSpec set.
        if (solnSpecSet != null)
        {
            //... loop through the solutionspec records
            for (int i = 0; i < solnSpecSet.count(); i++)
            {
                // add a specification entry to the SR/TKT
                tktSpecMbo = tktSpecSet.add();

                // retrieve the current specification entry
                solSpecMbo = solnSpecSet.getMbo(i);

                // copy the solnSpec info into the ticketSpec entry
                tktSpecMbo.setValue("assetattrid", solSpecMbo.getString("assetattrid"));
                tktSpecMbo.setValue("measureunitid", solSpecMbo.getString("measureunitid"));
                tktSpecMbo.setValue("section", solSpecMbo.getString("section"));
                // Copied specs are never marked mandatory on the new SR, whatever the solution
                // spec says.
                tktSpecMbo.setValue("mandatory", 0);
                tktSpecMbo.setValue("numvalue", solSpecMbo.getString("numvalue"));
                tktSpecMbo.setValue("alnvalue", solSpecMbo.getString("alnvalue"));
            }
        }

        // continue loading the mbo fields..
        srMbo.setValue("description", getString("description"), 11L);
        srMbo.setValue("reportedby", getUserInfo().getPersonId(), NOACCESSCHECK);
        // These two values are set through the SR set, not through srMbo.
        srSet.setValue("reportdate", currentDate, NOACCESSCHECK);
        // The new SR gets the external value for the internal RESOLVED status, since it is raised
        // from an existing solution.
        srSet.setValue("status", getTranslator().toExternalDefaultValue("SRSTATUS", "RESOLVED", this), 11L);
        // Saving here commits the SR and its spec rows at once, separately from saving the
        // solution.
        srSet.save();
    }
  /**
   * Per instance flag, so change date and user are stamped only on the first modify of this
   * object.
   */
  boolean isModified = false;
	/**
	 * modify
	 *
	 * This function will set changedate and changeby
	 * values.
	 *
	 */
	@Override
	public void modify() throws MXException, RemoteException{
    if (!isModified) {
    	isModified = true;
    setValue("changedate", MXServer.getMXServer().getDate(), NOACCESSCHECK);
    setValue("changeby", getUserInfo().getUserName(), 11L);


    }
	}
}
