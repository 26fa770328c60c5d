package psdi.app.ticket;

import psdi.mbo.StatefulMboRemote;

/**
 * A ticket template (a TKTEMPLATE row).
 */
public interface TKTemplateRemote extends StatefulMboRemote
{
}
