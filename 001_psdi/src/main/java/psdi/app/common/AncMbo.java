package psdi.app.common;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;

/**
 * An object of a hierarchy whose ancestors are kept in an ancestor table (work orders, PMs,
 * assets, persons, storerooms), for AncestorManager.
 */
public interface AncMbo extends MboRemote
{
    /**
     * Declared without a throws clause, so implementations may throw no checked exception here.
     */
    public MboSetRemote getThisMboSet();
}
