package com.ibm.tivoli.maximo.skd.service;

import java.rmi.RemoteException;

import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

/**
 * The set of a project's background scheduler jobs (SKDASYNCOBJ): a job named and described here
 * is submitted by execute and runs apart from the user's request.
 */
public interface SKDAsyncJobSubmitter extends MboSetRemote {

    void setDescription(String description) throws MXException, RemoteException;

    void setJobName(String jobName) throws MXException, RemoteException;

    /**
     * The job name and description need to be set before this call, since the job is submitted as
     * named and described.
     */
    void execute() throws MXException, RemoteException;
}
