package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import com.ibm.tivoli.maximo.skd.model.ConstraintChange;
import com.ibm.tivoli.maximo.skd.model.GanttModelChanges;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.service.SKDAppServiceBeanRemote;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * Hands a link that a view added, changed or removed on the Gantt model to the scheduler service
 * bean, which writes it to SKDCONSTRAINT on the next save.
 */
public class ConstraintUpdater {

    /** The operation (CONSTRAINTINSERTED, CONSTRAINTCHANGED, CONSTRAINTREMOVED) is kept on the link as OPERATION. */
    public static void constraintChanged(MXConstraint constraint, String operation, String projectId, SKDAppServiceBeanRemote serviceBean)
            throws MXException, RemoteException {
        // The operation is set on the link itself, so the change sent below carries it.
        constraint.setProperty("OPERATION", operation);
        ConstraintChange change = new ConstraintChange();
        change.setConstraint(constraint);
        GanttModelChanges changes = new GanttModelChanges();
        changes.setProjectId(projectId);
        changes.addConstraintChange(change);
        // Each call sends a change set holding this one link only.
        serviceBean.addModelChanges(changes);
    }
}
