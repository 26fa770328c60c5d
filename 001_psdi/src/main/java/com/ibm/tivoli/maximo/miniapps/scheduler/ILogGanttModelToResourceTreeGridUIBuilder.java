package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.skd.model.ISKDUIInfo;

import psdi.security.UserInfo;
import psdi.webclient.system.session.WebClientSession;

/**
 * The layout of the resource grid of a work assignment: the work view's layout, which leaves out
 * what belongs only to the activity grid of a project.
 */
public class ILogGanttModelToResourceTreeGridUIBuilder extends ILogGanttModelToTreeGridUIBuilder {

    /**
     * Passes everything to the work view's builder; this class adds no layout of its own.
     */
    public ILogGanttModelToResourceTreeGridUIBuilder(UserInfo userInfo, ISKDUIInfo skduiInfo, WebClientSession sess) {
        super(userInfo, skduiInfo, sess);
    }
}
