/*
 * Remote interface for work manager assignment sets; adds nothing to AssignmentSetRemote.
 */
package psdi.app.workorder;

public interface WMAssignmentSetRemote extends AssignmentSetRemote
{
}
