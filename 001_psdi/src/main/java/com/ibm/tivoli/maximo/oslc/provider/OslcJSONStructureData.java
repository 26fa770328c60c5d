package com.ibm.tivoli.maximo.oslc.provider;

/**
 * The structure data of a JSON (OSLC) request.
 * <p>
 * Written by part A as the type the kernel's ConversionUtil tests for, to let the kernel build;
 * it belongs to part F, which completes it.
 */
public class OslcJSONStructureData
{
}
