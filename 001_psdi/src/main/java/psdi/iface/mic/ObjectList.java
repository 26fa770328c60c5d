package psdi.iface.mic;

import java.util.ArrayList;
import java.util.Collection;

import org.jdom.Element;

/**
 * A copy of a list of structure elements, which stays as it is when the elements are moved: each
 * element is given as a structure object over it (the records of a message that its processing
 * walks through).
 */
public class ObjectList extends ArrayList
{
    public ObjectList(Collection elements)
    {
        // Only jdom Elements are wrapped; other items are added as they are. Later changes to the
        // source collection do not reach this list.
        super(elements.size());
        for (Object element : elements)
            add(element instanceof Element ? new StructureObject((Element) element) : element);
    }
}
