package psdi.iface.mic;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * A copy of a list of structure elements, which stays as it is when the elements are moved: each
 * element is given as a structure object over it (the records of a message that its processing
 * walks through).
 * <p>
 * Written by part A as the kernel's StructureObject calls it, to let the kernel build; it
 * belongs to part F, which completes it.
 */
public class ObjectList extends ArrayList
{
    public ObjectList(Collection elements)
    {
        // Sized once to the source and filled here, so later changes to the source list do not
        // reach this copy.
        super(elements.size());
        // Entries that are not JDOM elements are kept as they are, without a structure object
        // around them.
        for (Object element : elements)
            add(element instanceof Element ? new StructureObject((Element) element) : element);
    }
}
