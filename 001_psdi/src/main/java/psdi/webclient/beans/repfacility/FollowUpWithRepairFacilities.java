package psdi.webclient.beans.repfacility;

/**
 * An app bean whose records may be followed up at repair facilities.
 */
public interface FollowUpWithRepairFacilities
{
}
