package psdi.app.workorder;

/**
 * The remote type of a WORELEASE record.
 */
public interface WOReleaseRemote extends WORemote
{
}
