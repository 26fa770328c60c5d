package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvReservation;

import java.io.Serializable;

/**
 * A changed reservation on its way to the scheduler service.
 */
public class ReservationChange implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private IlvReservation reservation;

    public IlvReservation getReservation() {
        return reservation;
    }

    public void setReservation(IlvReservation reservation) {
        this.reservation = reservation;
    }
}
