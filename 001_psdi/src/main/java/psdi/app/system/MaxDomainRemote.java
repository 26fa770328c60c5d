package psdi.app.system;

import psdi.mbo.MboRemote;

/**
 * A domain (a MAXDOMAIN row).
 */
public interface MaxDomainRemote extends MboRemote
{
}
