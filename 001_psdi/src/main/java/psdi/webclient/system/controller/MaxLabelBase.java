package psdi.webclient.system.controller;

import psdi.util.CachedObjectRepositoryFactory;

/**
 * The text of a label, kept once in the server's label repository (BMX.MAXLABEL) by its id.
 */
public class MaxLabelBase
{
	static final String REPOSITORY = "BMX.MAXLABEL";

	private long id;
	private String value;
	private int tenantId;

	public MaxLabelBase(long id, String value)
	{
		this.id = id;
		this.value = value;
	}

	public void setTenantId(int tenantId)
	{
		this.tenantId = tenantId;
	}

	public String getValue()
	{
		return value;
	}

	public void addToRepository()
	{
		// The label is stored by its id, replacing any label with the same id. MaxLabelStr reads
		// it back by that id.
		CachedObjectRepositoryFactory.getInstance().getRepository(REPOSITORY).put(id, this);
	}
}
