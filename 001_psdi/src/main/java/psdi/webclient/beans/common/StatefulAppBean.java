package psdi.webclient.beans.common;

import psdi.webclient.system.beans.AppBean;

/**
 * The bean of an app whose records have a status (work orders, tickets, ...): its records change
 * status through the app's Change Status dialog.
 */
public class StatefulAppBean extends AppBean
{
}
