/*
 * Holds a compiled script of type T together with the names of the parameters it reads, and groups
 * the names that contain a colon by the text before the first colon. The constructor does all of
 * the parsing, and the getters hand back the stored collections themselves.
 */
package psdi.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A script ready to run (its compiled form) with the parameters it reads: asset attributes by
 * their id, and feature attributes as FEATURE:ATTRIBUTE.
 */
public class PreparedScript<T>
{
    private T script;
    private LinkedHashSet<String> parameters = new LinkedHashSet<String>();
    private LinkedHashMap<String, List<String>> features = new LinkedHashMap<String, List<String>>();

    public PreparedScript(T script, Iterable<String> parameterNames)
    {
        this.script = script;
        for (String p : parameterNames)
        {
            parameters.add(p);
            // The first colon splits a name, so "PUMP:SPEED" files SPEED under PUMP and "A:B:C"
            // files "B:C" under A. A name that has no colon, or that starts with one, stays a
            // plain parameter.
            int colon = p.indexOf(':');
            if (colon > 0)
            {
                String feature = p.substring(0, colon);
                if (!features.containsKey(feature))
                    features.put(feature, new ArrayList<String>());
                features.get(feature).add(p.substring(colon + 1));
            }
        }
    }

    public T getScript()
    {
        return script;
    }

    public Set<String> getParametersName()
    {
        return parameters;
    }

    /**
     * True for a feature attribute (FEATURE:ATTRIBUTE).
     */
    public boolean paramIsFeature(String parameterName)
    {
        return parameterName.indexOf(':') > 0;
    }

    public Set<String> getFeaturesNames()
    {
        return features.keySet();
    }

    public List<String> getFeatureParamNames(String feature)
    {
        List<String> l = features.get(feature);
        // An unknown feature gets a fresh empty list, so adding to that list stores nothing here.
        return l == null ? new ArrayList<String>() : l;
    }
}
