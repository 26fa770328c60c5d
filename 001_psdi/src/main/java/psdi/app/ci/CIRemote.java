package psdi.app.ci;

import psdi.mbo.MboRemote;

/**
 * A configuration item (a CI row).
 */
public interface CIRemote extends MboRemote
{
}
