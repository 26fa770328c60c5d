package com.ibm.tivoli.maximo.skd.service;

import java.io.Serializable;

/**
 * A state of a project that the scheduler service keeps for one user's views (the model loaded
 * for them), named by the user and the project.
 */
public class SKDState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userName;
    private final String projectId;

    public SKDState(String userName, String projectId) {
        this.userName = userName;
        this.projectId = projectId;
    }

    public String getUserName() {
        return userName;
    }

    public String getProjectId() {
        return projectId;
    }

    /**
     * Joins user and project with "/": user SMITH and project 12 give "SMITH/12". A null part
     * shows as "null".
     */
    String getKey() {
        return userName + "/" + projectId;
    }
}
