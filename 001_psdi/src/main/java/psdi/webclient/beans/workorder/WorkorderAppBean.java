package psdi.webclient.beans.workorder;

import psdi.webclient.system.beans.AppBean;

/**
 * The bean of the work order apps: its records are work orders (WORKORDER).
 */
public class WorkorderAppBean extends AppBean
{
}
