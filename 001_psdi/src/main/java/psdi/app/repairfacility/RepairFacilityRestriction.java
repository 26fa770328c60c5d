package psdi.app.repairfacility;

public class RepairFacilityRestriction
{
}
