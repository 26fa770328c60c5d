package psdi.app.workorder;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A planned labor line of a work order: a quantity of people of a craft for a number of hours.
 * Each person planned is one assignment of the work order, linked to the line by its id.
 */
public class WPLabor extends Mbo implements WPLaborRemote
{
    public WPLabor(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The line's work order: the owner of its set, else (a line made on its own) its WORKORDER.
     */
    public MboRemote getOwner()
    {
        return getOwnerOrRelated("WORKORDER");
    }

    /**
     * The assignments of the work order made for this line.
     */
    public List findAssignments() throws MXException, RemoteException
    {
        List found = new ArrayList();
        MboRemote wo = getOwner();
        if (wo == null)
            return found;
        MboSetRemote assignments = wo.getMboSet("ASSIGNMENT");
        // The set is read until getMbo returns null past its last row. Assignments marked for
        // deletion are left out, so they take no place in the quantity, and a null WPLABORID never
        // matches.
        for (int i = 0; assignments.getMbo(i) != null; i++)
        {
            MboRemote a = assignments.getMbo(i);
            if (!a.toBeDeleted() && !a.isNull("wplaborid") && a.getLong("wplaborid") == getLong("wplaborid"))
                found.add(a);
        }
        return found;
    }

    /**
     * Makes the number of assignments of the line the quantity: adds assignments of the craft and
     * hours, or deletes the ones without labor first.
     */
    public void updateAssignments(int quantity) throws MXException, RemoteException
    {
        MboRemote wo = getOwner();
        if (wo == null || !wo.isBasedOn("WORKORDER"))
            return;
        List current = findAssignments();
        MboSetRemote assignments = wo.getMboSet("ASSIGNMENT");
        // Nothing is added when the line already has as many assignments as the quantity, or more.
        // The copied values go in without validation or actions.
        for (int n = current.size(); n < quantity; n++)
        {
            MboRemote a = assignments.add(NOACCESSCHECK);
            a.setValue("wplaborid", getLong("wplaborid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            a.setValue("craft", getString("craft"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            a.setValue("skilllevel", getString("skilllevel"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            a.setValue("laborhrs", getDouble("laborhrs"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
        // Pass 0 deletes only assignments without a labor code, and pass 1 deletes any. Both go
        // from the end, so removing from the list leaves the indexes still to visit in place.
        // Example: four assignments where only the second lacks labor, with quantity 2: pass 0
        // deletes the second and pass 1 the fourth. A quantity of zero or less deletes them all.
        for (int pass = 0; pass < 2 && current.size() > quantity; pass++)
            for (int i = current.size() - 1; i >= 0 && current.size() > quantity; i--)
            {
                MboRemote a = (MboRemote) current.get(i);
                if (pass == 1 || a.isNull("laborcode"))
                {
                    a.delete(NOACCESSCHECK);
                    current.remove(i);
                }
            }
    }

    /**
     * The line cost: quantity times hours times the rate. Its hours count on its work order, so
     * a line to be saved without one is refused.
     */
    public void setLineCost() throws MXException, RemoteException
    {
        // The check comes before the value is set, so a refused line keeps its old cost. Example:
        // quantity 2, 3.5 hours and rate 40 give 280.
        if (getOwner() == null && toBeSaved())
            throw new MXApplicationException("workorder", "needwotomodify");
        setValue("linecost", getDouble("quantity") * getDouble("laborhrs") * getDouble("rate"), NOACCESSCHECK);
    }

    /**
     * The planned tools that go with the line (by its id) take its quantity and hours.
     */
    public void updateAssociatedToolData() throws MXException, RemoteException
    {
        MboRemote wo = getOwner();
        if (wo == null || !wo.isBasedOn("WORKORDER"))
            return;
        MboSetRemote tools = wo.getMboSet("WPTOOL");
        for (int i = 0; tools.getMbo(i) != null; i++)
        {
            MboRemote t = tools.getMbo(i);
            // A tool belongs to the line when its WPLABORREF holds the line's WPLABORID. Tools
            // marked for deletion are not changed.
            if (!t.toBeDeleted() && !t.isNull("wplaborref") && t.getLong("wplaborref") == getLong("wplaborid"))
            {
                t.setValue("itemqty", getDouble("quantity"), NOACCESSCHECK);
                t.setValue("hours", getDouble("laborhrs"), NOACCESSCHECK);
            }
        }
    }

    /**
     * Gives the line's assignments the new value of the attribute (its crew type or crew work
     * group).
     */
    public void updateAssignments(String attribute, String value) throws MXException, RemoteException
    {
        for (Object a : findAssignments())
            ((MboRemote) a).setValue(attribute, value, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * Deletes the planned tools added for the crew type the value had before.
     */
    public void deleteAssociatedTool(MboValue crewType) throws MXException, RemoteException
    {
        deleteTools(crewType.getPreviousValue().asString());
    }

    /**
     * Deletes the planned tools added for the line's crew type.
     */
    public void deleteAssociatedTool() throws MXException, RemoteException
    {
        deleteTools(getString("amcrewtype"));
    }

    private void deleteTools(String crewType) throws MXException, RemoteException
    {
        MboRemote wo = getOwner();
        // A missing or empty crew type deletes nothing.
        if (wo == null || crewType == null || crewType.length() == 0)
            return;
        MboSetRemote tools = wo.getMboSet("WPTOOL");
        for (int i = 0; tools.getMbo(i) != null; i++)
        {
            MboRemote t = tools.getMbo(i);
            // Ids are compared as strings here, and crew types without regard to case.
            if (!t.toBeDeleted() && crewType.equalsIgnoreCase(t.getString("amcrewtype")) && t.getString("wplaborref").equals(getString("wplaborid")))
                t.delete(NOACCESSCHECK);
        }
    }

    /**
     * Plans the tools of the line's crew type (AMCTTOOL) on the work order for this line: a tool
     * deleted before is undeleted, the others are added.
     */
    public void undeleteAddAssociatedTool() throws MXException, RemoteException
    {
        MboRemote wo = getOwner();
        if (wo == null || isNull("amcrewtype"))
            return;
        MboSetRemote crewTools = getMboSet("AMCTTOOL");
        WPToolSet tools = (WPToolSet) wo.getMboSet("WPTOOL");
        for (int i = 0; crewTools.getMbo(i) != null; i++)
        {
            MboRemote crewTool = crewTools.getMbo(i);
            MboRemote tool = tools.findByAttributeToolForCrewType(crewTool.getString("itemnum"), true, getString("amcrewtype"), getString("wplaborid"));
            // An existing tool is undeleted or left as it is rather than added again, so each crew
            // tool is planned once for the line.
            if (tool != null && tool.toBeDeleted())
            {
                tool.undelete();
                continue;
            }
            if (tool != null)
                continue;
            tool = tools.add(NOACCESSCHECK);
            tool.setValue("wplaborref", getLong("wplaborid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            tool.setValue("amcrewtype", getString("amcrewtype"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            // ITEMSETID goes in before ITEMNUM, which is the only value here set with validation
            // and actions.
            tool.setValue("itemsetid", crewTool.getString("itemsetid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            tool.setValue("itemnum", crewTool.getString("itemnum"), NOACCESSCHECK);
            if (!isNull("taskid"))
                tool.setValue("taskid", getInt("taskid"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            // Quantity and hours are set after the item, so these are the values that stay. The
            // quantity comes from the crew tool, not from the line.
            tool.setValue("itemqty", crewTool.getDouble("quantity"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
            tool.setValue("hours", getDouble("laborhrs"), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
        }
    }
}
