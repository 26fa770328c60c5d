package psdi.app.workorder;

/**
 * The remote type of a WOCHANGE record.
 */
public interface WOChangeRemote extends WORemote
{
}
