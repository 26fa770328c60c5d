package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;

/** One segment of the load a PM activity puts on a craft: the craft's load in it. */
public class SKDPMResourceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final double craftLoad;

    public SKDPMResourceInfo(double craftLoad) {
        // Set once at construction and never changed.
        this.craftLoad = craftLoad;
    }

    public double getCraftLoad() {
        return craftLoad;
    }
}
