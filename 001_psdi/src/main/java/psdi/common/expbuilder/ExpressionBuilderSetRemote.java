package psdi.common.expbuilder;

import psdi.mbo.MboSetRemote;

/**
 * The expression builder's set.
 */
public interface ExpressionBuilderSetRemote extends MboSetRemote
{
}
