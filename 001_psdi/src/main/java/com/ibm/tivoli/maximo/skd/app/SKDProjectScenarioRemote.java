package com.ibm.tivoli.maximo.skd.app;

/**
 * Remote interface of a scenario of a scheduler project: a project row of its own.
 */
public interface SKDProjectScenarioRemote extends SKDProjectRemote {
}
