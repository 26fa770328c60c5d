package psdi.iface.mic;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A copy of a list of structure elements, which stays as it is when the elements are moved.
 * <p>
 * Written by part A as the kernel's StructureObject calls it, to let the kernel build; it
 * belongs to part F, which completes it.
 */
public class ObjectList extends ArrayList
{
    public ObjectList(Collection elements)
    {
        super(elements);
    }
}
