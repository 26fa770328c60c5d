/*
 * Empty marker interface; it declares no methods and extends no type.
 */
package com.ibm.tivoli.maximo.map.mapman.app;

public interface MAFMapPreloadCFGRemote 
{
}
