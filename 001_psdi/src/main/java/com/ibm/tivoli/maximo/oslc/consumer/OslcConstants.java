package com.ibm.tivoli.maximo.oslc.consumer;

/**
 * The namespaces of OSLC documents, as the OSLC provider names them.
 */
public interface OslcConstants extends com.ibm.tivoli.oslc.Constants
{
}
