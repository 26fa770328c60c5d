package psdi.common.expbuilder;

import psdi.mbo.MboRemote;

/**
 * The expression being built.
 */
public interface ExpressionBuilderRemote extends MboRemote
{
}
