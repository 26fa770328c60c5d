package com.ibm.tivoli.maximo.miniapps.scheduler;

/** The person list of the work view's layout, one a thread; empty until a layout fills it. */
public class ILogGanttModelToTreeGridUIBuilderClosure extends ThreadLocal<String> {

    @Override
    protected String initialValue() {
        // Each thread starts with an empty string, never null.
        return "";
    }
}
