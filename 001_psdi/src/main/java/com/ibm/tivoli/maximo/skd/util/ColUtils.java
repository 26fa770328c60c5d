package com.ibm.tivoli.maximo.skd.util;

import com.ibm.tivoli.maximo.skd.model.IMXGanttPropertyInfo;

import java.util.HashMap;
import java.util.Map;

import psdi.util.MaxType;

/** The grid's column types of the scheduler's properties. */
public class ColUtils {

    /** The TreeGrid type of each attribute type (a MaxType): dates, whole numbers, numbers, flags; text otherwise. */
    public static final Map<Integer, String> MAXIMO_TO_TREEGRIDMAP = new HashMap<Integer, String>();

    static {
        // Every code from ALN up to BIGINT starts as Text, so a type not named below still gets a
        // column type. A code outside that range has no entry.
        for (int t = MaxType.ALN; t <= MaxType.BIGINT; t++) {
            MAXIMO_TO_TREEGRIDMAP.put(t, "Text");
        }
        // These puts replace the Text set by the loop.
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.DATE, "Date");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.DATETIME, "Date");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.TIME, "Date");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.INTEGER, "Int");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.SMALLINT, "Int");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.BIGINT, "Int");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.FLOAT, "Float");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.DECIMAL, "Float");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.DURATION, "Float");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.AMOUNT, "Float");
        MAXIMO_TO_TREEGRIDMAP.put(MaxType.YORN, "Bool");
    }

    /** The property's column type, null for a type the map lacks. */
    public static String getTreeGridTypeFromDataType(IMXGanttPropertyInfo pi) {
        // The data type is boxed to an Integer key. A type the map lacks gives null, not Text.
        return MAXIMO_TO_TREEGRIDMAP.get(pi.getDataType());
    }

    /** Whether the user may never show the column: an internal property, kept out of the table's order. */
    public static boolean isHiddenBasedOnOrder(IMXGanttPropertyInfo pi) {
        // Only the internal flag decides. The column's position plays no part.
        return pi.isInternal();
    }
}
