package psdi.webclient.beans.desktopreq;

import psdi.webclient.system.beans.DataBean;

/**
 * The actions dialog of a desktop requisition (MR): its attachments are saved with the
 * requisition, through the app bean.
 */
public class MRActionsBean extends DataBean
{
}
