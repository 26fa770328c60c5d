package psdi.mbo;

/**
 * A business object of a hierarchy (parent and children of the same object).
 */
public interface HierarchicalMboRemote extends MboRemote
{
}
