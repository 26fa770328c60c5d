package psdi.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * A stretch of a linear asset (from a start to an end measure) and the values its attributes
 * have along it.
 */
public class LinearSegment
{
    private double start;
    private double end;
    private LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public LinearSegment(double start, double end, String attribute, double value)
    {
        this(start, end);
        // The value is boxed, so the equals of the value maps in aggregate compares numbers, not
        // references.
        values.put(attribute, value);
    }

    public LinearSegment(double start, double end, String attribute, String value)
    {
        this(start, end);
        values.put(attribute, value);
    }

    private LinearSegment(double start, double end)
    {
        this.start = start;
        this.end = end;
    }

    public double getStart()
    {
        return start;
    }

    public double getEnd()
    {
        return end;
    }

    public Collection<String> attributeNames()
    {
        return values.keySet();
    }

    public Object getValue(String attribute)
    {
        return values.get(attribute);
    }

    /**
     * The segments cut at every start and end, each holding the values of the segments that
     * cover it; neighbours with the same values are joined.
     */
    public static List<LinearSegment> aggregate(List<LinearSegment> segments)
    {
        // Every start and end becomes a cut; the TreeSet sorts the cuts and drops duplicates.
        TreeSet<Double> cuts = new TreeSet<Double>();
        for (LinearSegment s : segments)
        {
            cuts.add(s.start);
            cuts.add(s.end);
        }
        ArrayList<LinearSegment> out = new ArrayList<LinearSegment>();
        Double from = null;
        for (Double to : cuts)
        {
            if (from != null)
            {
                LinearSegment piece = new LinearSegment(from, to);
                // A segment contributes only when it spans the whole piece; for the same
                // attribute, a later segment overwrites an earlier one.
                for (LinearSegment s : segments)
                    if (s.start <= from && s.end >= to)
                        piece.values.putAll(s.values);
                LinearSegment last = out.isEmpty() ? null : out.get(out.size() - 1);
                // A piece joins the last one when they touch and hold equal values: 0-5 and 5-8
                // with the same values become 0-8.
                if (last != null && last.end == piece.start && last.values.equals(piece.values))
                    last.end = piece.end;
                else if (!piece.values.isEmpty())
                    out.add(piece);
            }
            from = to;
        }
        return out;
    }

    public String toString()
    {
        return start + "-" + end + " " + values;
    }
}
