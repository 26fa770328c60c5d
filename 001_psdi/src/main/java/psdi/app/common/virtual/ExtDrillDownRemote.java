package psdi.app.common.virtual;

import psdi.mbo.MboRemote;

/**
 * The drill-down of a location hierarchy of an external system.
 */
public interface ExtDrillDownRemote extends MboRemote
{
}
