package com.ibm.tivoli.maximo.skd.model;

import ilog.views.gantt.IlvActivity;
import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.model.general.IlvGeneralConstraint;

import java.util.Date;

/**
 * A constraint between two activities of an MXGanttModel.
 */
public class MXConstraint extends IlvGeneralConstraint implements IMXConstraint, IMXGanttCommonConstant {

    private static final long serialVersionUID = 1L;

    public static class Factory {

        public MXConstraint createConstraint(IlvActivity from, IlvActivity to, IlvConstraintType type) {
            return new MXConstraint(from, to, type);
        }
    }

    public MXConstraint(IlvActivity from, IlvActivity to, IlvConstraintType type) {
        super(from, to, type);
    }

    public IMXActivity getFromActivityObject() {
        return (IMXActivity) getFromActivity();
    }

    public IMXActivity getToActivityObject() {
        return (IMXActivity) getToActivity();
    }

    public int getInt(String prop) {
        return MXPropertyUtil.getInt(this, prop);
    }

    public long getLong(String prop) {
        return MXPropertyUtil.getLong(this, prop);
    }

    public float getFloat(String prop) {
        return MXPropertyUtil.getFloat(this, prop);
    }

    public double getDouble(String prop) {
        return MXPropertyUtil.getDouble(this, prop);
    }

    public boolean getBoolean(String prop) {
        return MXPropertyUtil.getBoolean(this, prop);
    }

    public String getString(String prop) {
        return MXPropertyUtil.getString(this, prop);
    }

    public String getString(String prop, String defValue) {
        return MXPropertyUtil.getString(this, prop, defValue);
    }

    public Date getDate(String prop) {
        return MXPropertyUtil.getDate(this, prop);
    }
}
