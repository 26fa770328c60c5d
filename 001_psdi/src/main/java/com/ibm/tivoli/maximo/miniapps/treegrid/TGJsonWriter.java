package com.ibm.tivoli.maximo.miniapps.treegrid;

import java.io.IOException;

/**
 * Writes the values of a TreeGrid row: a name, then its value.
 */
public interface TGJsonWriter {

    /**
     * Call name before each value; the value is stored under the last name given.
     */
    TGJsonWriter name(String name) throws IOException;

    TGJsonWriter value(String value) throws IOException;

    TGJsonWriter value(Number value) throws IOException;

    TGJsonWriter value(boolean value) throws IOException;
}
