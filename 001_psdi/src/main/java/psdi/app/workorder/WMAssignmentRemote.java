/*
 * Remote interface for work manager assignments; adds nothing to AssignmentRemote.
 */
package psdi.app.workorder;

public interface WMAssignmentRemote extends AssignmentRemote
{
}
