package psdi.mbo;

/**
 * A business object linked to a master record that it is kept in step with.
 */
public interface LinkedMboRemote extends MboRemote
{
}
