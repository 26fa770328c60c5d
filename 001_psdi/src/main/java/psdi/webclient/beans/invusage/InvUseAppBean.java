package psdi.webclient.beans.invusage;

import psdi.webclient.system.beans.AppBean;

/**
 * The bean of the inventory usage app: its records are inventory usages (INVUSE), with their
 * lines.
 */
public class InvUseAppBean extends AppBean
{
}
