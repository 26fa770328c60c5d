package com.ibm.tivoli.maximo.skd.model;

/**
 * The Gantt configuration of a loaded schedule: the property infos its project manager copied
 * from the service's configuration of the project.
 */
public class GanttConfig extends GanttConfigInfo {

    /**
     * Adds no fields; it is a distinct type over GanttConfigInfo and shares its serialized form.
     */
    private static final long serialVersionUID = 1L;
}
