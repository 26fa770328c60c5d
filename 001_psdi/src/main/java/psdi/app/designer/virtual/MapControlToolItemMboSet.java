package psdi.app.designer.virtual;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.List;

import psdi.mbo.MboServerInterface;
import psdi.mbo.NonPersistentMboSet;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * The tool items of a map control (its toolitems property): a list of tools, each with the
 * security groups that see it, written ToolName,[Group1,Group2],OtherTool,[Group3].
 */
public class MapControlToolItemMboSet extends NonPersistentMboSet
{
    public MapControlToolItemMboSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * The toolitems property of the map control of an app's presentation XML, or "" when it has
     * none.
     */
    public static String extractToolItemsFromPresentation(String presentation)
    {
        // A null presentation, or one without a map control, gives "".
        int control = presentation == null ? -1 : presentation.indexOf("<mapcontrol");
        if (control < 0)
            return "";
        int end = presentation.indexOf(">", control);
        int attribute = presentation.indexOf("toolitems=\"", control);
        // Only a toolitems inside the mapcontrol tag counts. With no ">" after the tag, end is -1
        // and the result is "". For example, <mapcontrol toolitems="Zoom,[A]"> gives Zoom,[A].
        if (attribute < 0 || attribute > end)
            return "";
        int first = attribute + "toolitems=\"".length();
        return presentation.substring(first, presentation.indexOf("\"", first));
    }

    /**
     * The tool items in the present form: a list of tools written without groups (the earlier
     * form, Tool1,Tool2) gives each tool the groups that may read the app; a list already in
     * the present form comes back unchanged.
     */
    public static String migrateLegacyJavascriptFormat(String toolItems, UserInfo userInfo, String appId) throws MXException
    {
        if (toolItems == null || toolItems.trim().length() == 0)
            return "";
        // Any '[' marks the list as already in the present form. A null appId also leaves the list
        // unchanged.
        if (toolItems.indexOf('[') >= 0 || appId == null)
            return toolItems;
        StringBuilder groups = new StringBuilder();
        try
        {
            // The app id is upper-cased for the query, and group names come out sorted and
            // distinct.
            List<Object[]> rows = DBManager.query("select distinct groupname from applicationauth where app = ? and optionname = 'READ'"
                + " order by groupname", appId.toUpperCase());
            for (Object[] row : rows)
                groups.append(groups.length() == 0 ? "" : ",").append(row[0]);
        }
        catch (SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        StringBuilder migrated = new StringBuilder();
        for (String tool : toolItems.split(","))
        {
            // Blank entries are dropped, so "Zoom,,Pan" gives two tools.
            if (tool.trim().length() == 0)
                continue;
            // Every tool gets the same groups. For example, Zoom,Pan with groups A and B gives
            // Zoom,[A,B],Pan,[A,B]. With no group allowed to read, each tool gets [].
            migrated.append(migrated.length() == 0 ? "" : ",").append(tool.trim()).append(",[").append(groups).append(']');
        }
        return migrated.toString();
    }

    /**
     * A tool or group name of the list, without brackets, quotes and spaces.
     */
    public static String cleanToolConfiguration(String toolElement)
    {
        // Brackets and quotes are removed anywhere in the string, but spaces only at the ends. For
        // example, ['Zoom' gives Zoom.
        return toolElement.replace("[", "").replace("]", "").replace("'", "").replace("\"", "").trim();
    }
}
