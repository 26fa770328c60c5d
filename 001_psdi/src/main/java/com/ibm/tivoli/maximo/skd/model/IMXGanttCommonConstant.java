package com.ibm.tivoli.maximo.skd.model;

/**
 * Marks the classes of the scheduler's Gantt model.
 */
public interface IMXGanttCommonConstant {
}
