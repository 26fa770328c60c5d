/*
 * Sorts records that a view set gathered, in memory, by a clause of comma-separated attribute
 * names, each optionally followed by desc. setOrderBy stores the clause, and orderMboList parses
 * it again on each call and returns a sorted copy; isEmpty lets a caller skip sorting.
 */
package psdi.app.workorder.virtual;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * An order by clause ("attribute [asc|desc], ...") applied in memory to the objects a view set
 * gathered from other sets: numbers and dates compare by value, other values as text; nulls come
 * first.
 */
public class OrderBy
{
    /**
     * Null until set; isEmpty treats null and blank alike.
     */
    private String orderBy = null;

    public void setOrderBy(String orderBy)
    {
        this.orderBy = orderBy;
    }

    public String getOrderBy()
    {
        return orderBy;
    }

    public boolean isEmpty()
    {
        return orderBy == null || orderBy.trim().length() == 0;
    }

    /**
     * The objects of the list in the clause's order (a new list; equal objects keep their order).
     */
    public List orderMboList(Vector mbos) throws MXException, RemoteException
    {
        final List<String> attrs = new ArrayList<String>();
        final List<Boolean> descending = new ArrayList<Boolean>();
        for (String part : orderBy.split(","))
        {
            // "wonum desc" gives wonum descending; any other second word, asc included, gives
            // ascending, and any further words are ignored.
            String[] words = part.trim().split("\\s+");
            // A blank part, as after a trailing comma, is skipped.
            if (words[0].length() == 0)
                continue;
            attrs.add(words[0]);
            descending.add(words.length > 1 && words[1].equalsIgnoreCase("desc"));
        }
        Vector sorted = new Vector(mbos);
        // compare cannot throw the checked MXException, so a failure is kept here, that pair
        // counts as equal, and the last failure is rethrown once sorting ends.
        final MXException[] failure = new MXException[1];
        Collections.sort(sorted, new Comparator()
        {
            public int compare(Object a, Object b)
            {
                try
                {
                    for (int i = 0; i < attrs.size(); i++)
                    {
                        // The first attribute that differs decides, negated when descending, which
                        // also moves nulls last: with "priority desc", priority 2 sorts before 1.
                        int c = compareValues(((Mbo) a).getMboValue(attrs.get(i)), ((Mbo) b).getMboValue(attrs.get(i)));
                        if (c != 0)
                            return descending.get(i) ? -c : c;
                    }
                }
                catch (MXException e)
                {
                    failure[0] = e;
                }
                return 0;
            }
        });
        if (failure[0] != null)
            throw failure[0];
        return sorted;
    }

    private static int compareValues(MboValue a, MboValue b) throws MXException
    {
        if (a.isNull() || b.isNull())
            return a.isNull() ? (b.isNull() ? 0 : -1) : 1;
        Object x = a.getCurrentValue().asObject();
        Object y = b.getCurrentValue().asObject();
        if (x instanceof Number && y instanceof Number)
            return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
        if (x instanceof Date && y instanceof Date)
            return ((Date) x).compareTo((Date) y);
        // Mixed or other types compare as case-insensitive text, so "10" sorts before "9".
        return a.getString().compareToIgnoreCase(b.getString());
    }
}
