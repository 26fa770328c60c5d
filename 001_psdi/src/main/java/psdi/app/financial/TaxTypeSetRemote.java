package psdi.app.financial;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of a set of tax types (TAXTYPE).
 */
public interface TaxTypeSetRemote extends MboSetRemote
{
}
