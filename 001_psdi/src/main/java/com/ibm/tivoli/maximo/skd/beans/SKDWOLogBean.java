package com.ibm.tivoli.maximo.skd.beans;

import com.ibm.tivoli.maximo.skd.gworkassign.model.Activity;

import psdi.webclient.system.beans.DataBean;

/**
 * The work log dialog of an activity of the graphical work assignment view (GWORKASSIGN): the
 * view hands it the activity it shows the logs of, and the assignment work log table under it
 * (SKDAssignWorkLogBean) takes that activity's assignment.
 */
public class SKDWOLogBean extends DataBean
{
    /**
     * Null until the view sets it; the work log table under the dialog takes this activity's
     * assignment.
     */
    private Activity activity = null;

    public SKDWOLogBean()
    {
    }

    /**
     * The activity whose logs the dialog shows, or null when the view has named none.
     */
    public Activity getActivity()
    {
        return activity;
    }

    public void setActivity(Activity activity)
    {
        this.activity = activity;
    }
}
