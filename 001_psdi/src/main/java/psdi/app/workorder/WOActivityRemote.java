package psdi.app.workorder;

/**
 * The remote type of a WOACTIVITY record.
 */
public interface WOActivityRemote extends WORemote
{
}
