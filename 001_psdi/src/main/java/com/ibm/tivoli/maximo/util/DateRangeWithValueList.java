package com.ibm.tivoli.maximo.util;

import java.util.ArrayList;

/** The ranges with values of a data set, in order. */
public class DateRangeWithValueList extends ArrayList<DateRangeWithValue> {

    private static final long serialVersionUID = 1L;
}
