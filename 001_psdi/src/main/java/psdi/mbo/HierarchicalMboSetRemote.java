package psdi.mbo;

/**
 * A set of hierarchical business objects.
 */
public interface HierarchicalMboSetRemote extends MboSetRemote
{
}
