package psdi.webclient.system.controller;

import psdi.util.CachedObjectRepositoryFactory;

/**
 * A label of a label cache: the id of its text in the label repository.
 */
public class MaxLabelStr
{
	private long id;

	public MaxLabelStr(long id)
	{
		this.id = id;
	}

	/**
	 * Null when the repository holds no label with this id. toString gives the same result.
	 */
	public String getString()
	{
		MaxLabelBase label = (MaxLabelBase) CachedObjectRepositoryFactory.getInstance().getRepository(MaxLabelBase.REPOSITORY).get(id);
		return label == null ? null : label.getValue();
	}

	@Override
	public String toString()
	{
		return getString();
	}
}
