package psdi.app.workorder;

/**
 * What may be edited on a work order in one status of one organization (a WPEDITSETTING row).
 */
public class WoEditSettings
{
    private boolean editGL;
    private boolean editAsset;
    private boolean editLoc;
    private boolean editWpLab;
    private boolean editWpMat;
    private boolean editWpSer;
    private boolean editWpTool;
    private boolean editSafety;

    public WoEditSettings(boolean editGL, boolean editAsset, boolean editLoc, boolean editWpLab, boolean editWpMat,
            boolean editWpSer, boolean editWpTool, boolean editSafety)
    {
        this.editGL = editGL;
        this.editAsset = editAsset;
        this.editLoc = editLoc;
        this.editWpLab = editWpLab;
        this.editWpMat = editWpMat;
        this.editWpSer = editWpSer;
        this.editWpTool = editWpTool;
        this.editSafety = editSafety;
    }

    public boolean canEditGL()
    {
        return editGL;
    }

    /**
     * Whether the related set of the object (WPLABOR, WPMATERIAL, WPSERVICE, WPTOOL, the safety
     * plan objects) may be edited; other objects may.
     */
    public boolean canEdit(String objectName)
    {
        // Matched by name prefix and case-sensitive, so names are expected in upper case; WPITEM
        // takes the material setting. A null name fails here.
        if (objectName.startsWith("WPLAB"))
            return editWpLab;
        if (objectName.startsWith("WPMAT") || objectName.startsWith("WPITEM"))
            return editWpMat;
        if (objectName.startsWith("WPSERV"))
            return editWpSer;
        if (objectName.startsWith("WPTOOL"))
            return editWpTool;
        if (objectName.startsWith("WOSAFETY") || objectName.startsWith("WOHAZARD") || objectName.startsWith("WOPRECAUTION")
                || objectName.startsWith("WOTAGOUT") || objectName.startsWith("WOLOCKOUT"))
            return editSafety;
        // Any object outside these groups may always be edited.
        return true;
    }
}
