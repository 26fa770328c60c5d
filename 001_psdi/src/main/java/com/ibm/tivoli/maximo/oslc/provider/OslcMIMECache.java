package com.ibm.tivoli.maximo.oslc.provider;

/**
 * The MIME types the REST API reads and writes, as the provider's classes name them (the same
 * as com.ibm.tivoli.oslc.OslcMIMECache).
 */
public class OslcMIMECache extends com.ibm.tivoli.oslc.OslcMIMECache
{
}
