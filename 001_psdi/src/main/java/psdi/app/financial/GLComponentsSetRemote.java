package psdi.app.financial;

import psdi.mbo.MboSetRemote;

/**
 * Remote view of the GL components (the values each segment of a GL account may take).
 */
public interface GLComponentsSetRemote extends MboSetRemote
{
}
