package psdi.webclient.beans.common;

import psdi.webclient.system.beans.DataBean;

/**
 * The Change Status dialog of an app's records: its record holds the new status, the date and
 * the memo, and its OK changes the status of the current record (or of the records chosen in the
 * list).
 */
public class ChangeStatusBean extends DataBean
{
}
