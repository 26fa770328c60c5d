package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvTimeInterval;

/**
 * A forecast occurrence of a preventive maintenance activity.
 */
public class MXPMSegmentActivity extends MXSegmentActivity {

    private static final long serialVersionUID = 1L;

    /**
     * Adds nothing to a segment but its type; the id and name come from the parent exactly as for
     * any segment.
     */
    public MXPMSegmentActivity(MXActivity parent, int sequence, IlvTimeInterval interval) {
        super(parent, sequence, interval);
    }
}
