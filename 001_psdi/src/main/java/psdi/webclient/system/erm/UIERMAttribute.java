package psdi.webclient.system.erm;

import com.ibm.json.java.JSONArray;

import java.util.ArrayList;
import java.util.List;

import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.PageInstance;

/**
 * An attribute of an entity as the UI shows it: the components bound to it.
 */
public class UIERMAttribute
{
	private UIERMEntity entity;
	private String name;
	/**
	 * Components keep the order they were added in, and duplicates are kept.
	 */
	private List<ComponentInstance> components = new ArrayList<ComponentInstance>();

	public UIERMAttribute(UIERMEntity entity, String name)
	{
		this.entity = entity;
		this.name = name;
	}

	public UIERMEntity getEntity()
	{
		return entity;
	}

	public String getName()
	{
		return name;
	}

	public void addComponent(ComponentInstance component)
	{
		components.add(component);
	}

	/**
	 * The render ids of the attribute's components on the page (null when it has none there).
	 */
	public JSONArray createTakesValueList(PageInstance page)
	{
		JSONArray list = null;
		for (ComponentInstance c : components)
		{
			// This is an identity check: only components of this very page instance count.
			if (c.getPage() == page)
			{
				if (list == null)
				{
					list = new JSONArray();
				}
				list.add(c.getRenderId());
			}
		}
		// The result is null rather than an empty array, so DataStoreInfo.toJSON can leave the
		// attribute out.
		return list;
	}
}
