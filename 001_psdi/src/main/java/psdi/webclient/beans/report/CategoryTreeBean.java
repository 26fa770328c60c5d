package psdi.webclient.beans.report;

import psdi.webclient.system.beans.DataBean;

/**
 * The tree of the report's object and its related objects, whose fields the dialog's tables offer (Create Report dialog).
 */
public class CategoryTreeBean extends DataBean
{
}
