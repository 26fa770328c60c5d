package psdi.app.sla;

import psdi.mbo.StatefulMboRemote;

/**
 * A service level agreement (an SLA row).
 */
public interface SLARemote extends StatefulMboRemote
{
}
