/*
 * A marker interface with no methods, which getMyInstr tests with instanceof.
 */
package psdi.plusc.app.pluscds;

import psdi.mbo.MboRemote;

public interface PlusCDSPointRemote extends MboRemote
{
}
