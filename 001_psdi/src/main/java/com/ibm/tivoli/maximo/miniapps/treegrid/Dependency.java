package com.ibm.tivoli.maximo.miniapps.treegrid;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A dependency of a TreeGrid Gantt row on another (one entry of its descendants column): the
 * row it leads to, its type (ss, sf, fs, ff) and its lag, written "row" + type + lag, entries
 * separated by ";" (e.g. "A12fs;A14ss2h").
 */
public class Dependency {

    /**
     * The reluctant row part leaves the type as the ss/sf/fs/ff just before the lag or the end.
     * "A12fs" gives A12 and fs; "A14ss-1.5d" gives A14, ss and -1.5d. Case counts.
     */
    private static final Pattern ENTRY = Pattern.compile("^(.+?)(ss|sf|fs|ff)([+-]?[0-9.]+[a-z]*)?$");

    private final String row;
    private final String type;
    private final String lag;

    public Dependency(String row, String type, String lag) {
        this.row = row;
        this.type = type;
        this.lag = lag;
    }

    /**
     * The dependency of one entry; an entry with no type is a finish to start one.
     */
    public static Dependency parseOne(String entry) {
        String s = entry.trim();
        Matcher m = ENTRY.matcher(s);
        if (m.matches()) {
            return new Dependency(m.group(1), m.group(2), m.group(3));
        }
        // An entry the pattern does not match, such as "A12" or "A12FS", is taken whole as the
        // row, with type fs and no lag.
        return new Dependency(s, "fs", null);
    }

    /**
     * The dependencies of a descendants value; none for a null or empty value.
     */
    public static List<Dependency> parseAll(String value) {
        List<Dependency> deps = new ArrayList<Dependency>();
        if (value != null) {
            for (String entry : value.split(";")) {
                if (entry.trim().length() > 0) {
                    deps.add(parseOne(entry));
                }
            }
        }
        return deps;
    }

    public String getRow() {
        return row;
    }

    public String getType() {
        return type;
    }

    /** The lag as written (a signed number and its unit), or null. */
    public String getLag() {
        return lag;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Dependency)) {
            return false;
        }
        Dependency d = (Dependency) o;
        return row.equals(d.row) && type.equals(d.type) && (lag == null ? d.lag == null : lag.equals(d.lag));
    }

    public int hashCode() {
        // The lag is left out of the hash. Equal objects still hash alike, since equals compares
        // the lag as well.
        return row.hashCode() * 31 + type.hashCode();
    }

    public String toString() {
        return row + type + (lag == null ? "" : lag);
    }
}
