package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvTimeInterval;

/**
 * One segment of an activity that is split in time (such as one forecast occurrence of a PM);
 * it knows the activity it belongs to and its sequence number.
 */
public class MXSegmentActivity extends MXActivity {

    private static final long serialVersionUID = 1L;

    private final MXActivity parent;
    private final int sequence;

    public MXSegmentActivity(MXActivity parent, int sequence, IlvTimeInterval interval) {
        // The id is the parent's id, "_" and the sequence, so "A" and 3 give "A_3". Two segments
        // of one parent with the same sequence get the same id.
        super(parent.getID() + "_" + sequence, parent.getName(), interval);
        this.parent = parent;
        this.sequence = sequence;
    }

    public MXActivity getParent() {
        return parent;
    }

    public int getSequence() {
        return sequence;
    }
}
