package psdi.app.location;

import java.util.List;

/**
 * Where a location stands in the hierarchy of a system: its paths from the top of the system down
 * to it, and whether locations stand under it.
 */
public class LocationInfo
{
    /**
     * Stored as given and not copied, so the caller's later changes to these lists show here.
     */
    private final List<List<String>> hPaths;
    private final boolean children;

    public LocationInfo(List<List<String>> hPaths, boolean children)
    {
        this.hPaths = hPaths;
        this.children = children;
    }

    public List<List<String>> gethPaths()
    {
        return hPaths;
    }

    public boolean hasChildren()
    {
        return children;
    }
}
