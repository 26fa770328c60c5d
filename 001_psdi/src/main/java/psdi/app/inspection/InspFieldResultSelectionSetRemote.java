/*
 * Remote interface for the selection set, declaring nothing beyond MboSetRemote.
 */
package psdi.app.inspection;

import psdi.mbo.MboSetRemote;

public interface InspFieldResultSelectionSetRemote extends MboSetRemote
{
}
