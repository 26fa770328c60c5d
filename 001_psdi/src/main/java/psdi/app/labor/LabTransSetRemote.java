/*
 * Remote view of a labor transaction set; adds nothing to MboSetRemote.
 */
package psdi.app.labor;

import psdi.mbo.MboSetRemote;

public interface LabTransSetRemote extends MboSetRemote
{
}
