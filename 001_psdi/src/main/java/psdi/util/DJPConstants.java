package psdi.util;

/**
 * Constants of the job plan copy to work orders.
 */
public class DJPConstants
{
    /**
     * The attributes of a planned material copied from the job plan material.
     */
    public static final String[] attributesToCopyForItem = { "itemnum", "itemsetid", "itemqty", "orderunit",
        "linetype", "description", "conditioncode", "directreq", "restype" };
}
