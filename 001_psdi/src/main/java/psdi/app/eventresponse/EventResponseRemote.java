package psdi.app.eventresponse;

import psdi.mbo.MboRemote;

/**
 * An event response record (an EVENTRESPONSE row).
 */
public interface EventResponseRemote extends MboRemote
{
}
