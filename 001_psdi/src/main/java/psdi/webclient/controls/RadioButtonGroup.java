/*
 * Binds a group of radio buttons to one attribute of the data bean, building the buttons either
 * from a value list (when dataattribute is set) or from static child controls. initialize resolves
 * the bean and properties, records the starting value, and registers the group as a bean listener.
 * render re-reads the current value and rebuilds dynamic buttons from the bean's data list when
 * needed. It then marks which child is checked and which is the default, and passes read-only mode
 * and width down to every child. Button component ids collected during each render pass feed
 * keyboard navigation through getSiblingButtonComponents and getTabindex.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.app.system.DomainValueMboSet;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.DatasrcInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.session.WebClientSession;

public class RadioButtonGroup extends DatasrcInstance implements DataBeanListener
{
	/**
	 * Attribute written by setValue and compared against each button's value; setLocals falls back
	 * to dataAttribute when it is empty.
	 */
	private String valueAttribute;
	private String descAttribute;
	private String dataAttribute;
	/**
	 * The dataAttribute seen by the previous initialize, used in design mode to notice that the
	 * data attribute was removed.
	 */
	private String lastDataAttribute;
	/**
	 * True only when the list for dataAttribute is a MboSet or DomainValueMboSet; it gates
	 * rebuilding the buttons from that list.
	 */
	private boolean validAttribute;
	private String initialValue;
	private String currentValue;
	private String buttonWidth = "";
	private boolean dynamicButtons;
	private DataBean controlBean;
	/**
	 * Rows returned by getDataList: column 0 is the button value and column 1 its label.
	 */
	private String[][] controlDataList;
	private PageInstance page;
	private String radioButtonsComponentId;
	private String radioButtonsComponentTrueId;
	/**
	 * Ordered render ids registered by the buttons through addRadioButtonComponentId; render
	 * replaces it with an empty list on every pass.
	 */
	private List<String> radioButtonComponents = new ArrayList<String>();
	/**
	 * Set by render to the RadioButton whose value matches currentValue; getTabindex uses it.
	 */
	private RadioButton checkedButton;

	private int renderNumber;

	/**
	 * Always returns 1; the value is written to the bean under valueAttribute, not dataAttribute.
	 */
	public int setValue(String newValue) throws MXException
	{
		getDataBean().setValue(valueAttribute, newValue);
		return 1;
	}

	public void initialize()
	{
		super.initialize();

		page = getPage();

		controlBean = getDataBean();
		// setLocals runs before the bean is read so that valueAttribute is set for getString
		// below.
		setLocals();

		if (controlBean == null)
		{
			// With no page or row control acting as datasource, the group creates its own and then
			// takes the bean from it.
			instantiatedatasrcdesign();
			controlBean = getDataBean();
		} // in case there is not page/row control already acting as datasource

		if (controlBean != null)
		{
			// Captured once here so render can mark the button matching the starting value as the
			// default.
			initialValue = controlBean.getString(valueAttribute);
			controlBean.addListener(this);
		}

		List<BaseInstance> allChildren = getChildren();
		List<BaseInstance> children = new ArrayList<BaseInstance>();
		for (int i = 0; i < allChildren.size(); i++)
		{
			BaseInstance child = allChildren.get(i);
			if (child instanceof RadioButton)
			{
				children.add(child);
			}
		}

		// is the mbset passed a domain?
		boolean isDomain = false;

		if (controlBean != null)
		{
			try
			{
				// The list comes from the bean's current row; if either call throws, isDomain
				// stays false and dynamic buttons will not be built.
				MboSetRemote listSet = getDataBean().getList(controlBean.getCurrentRow(), dataAttribute);
				if (listSet instanceof DomainValueMboSet || listSet instanceof MboSet)
				{
					isDomain = true;
				}
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
			catch (MXException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			isDomain = false;
		}

		// checks to see whether dataattribute has value and sets static and validAttribute property of radiobutton accordingly
		if (!"".equals(dataAttribute))
		{
			dynamicButtons = true;
			setProperty("static", "false");
			if (isDomain)
			{
				validAttribute = true;
			}
			else
			{
				validAttribute = false;
			}
		}
		else
		{
			dynamicButtons = false;
			setProperty("static", "true");
		}

		WebClientSession wcs = getWebClientSession();
		// In design mode, outside the loadapp event, children are dropped when the attribute has
		// no usable list or when a data attribute that existed before has now been cleared.
		if (wcs.getDesignmode() && !wcs.getCurrentEvent().getType().equalsIgnoreCase("loadapp"))
		{ // design time
			if ((!validAttribute && dynamicButtons) || ("".equals(dataAttribute) && lastDataAttribute != null && lastDataAttribute.length() > 0))
			{
				clearChildren();
			}
		}
		lastDataAttribute = dataAttribute;
	}

	/**
	 * Re-reads the control properties into fields and discards any earlier data list, so a stale
	 * list is never reused after properties change.
	 */
	private void setLocals()
	{
		this.descAttribute = getProperty("descattribute");
		this.dataAttribute = getProperty("dataattribute");
		this.valueAttribute = getProperty("valueattribute");
		this.buttonWidth = getProperty("buttonwidth");

		if (this.valueAttribute.length() == 0)
		{
			this.valueAttribute = this.dataAttribute;
		}

		this.controlDataList = (String[][]) null;
	}

	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
	{
		try
		{
			WebClientSession wcs = getWebClientSession();

			if (wcs.getDesignmode())
			{
				// If the RadioButtonGroup has no label, then use its localized type
				if (getProperty("label").length() == 0)
				{
					setProperty("label", getLocalizedType());
				}
			}

			if (controlBean != null)
			{
				// The current value is read before setLocals, using the valueAttribute already in
				// place.
				currentValue = controlBean.getString(valueAttribute);
			}
			// Calling setLocals to set the descAttribute,dataAttribute and valueAttribute before rendering.
			setLocals();

			MboValueData mvd = null;
			if (controlBean != null)
			{
				mvd = controlBean.getMboValueData(valueAttribute);
			}
			// Buttons become read-only when the property says so, when there is no bean or value
			// data, or when the value data itself is read-only.
			boolean readonly = (getProperty("inputmode").equalsIgnoreCase("readonly")) || (controlBean == null) || (mvd == null) || (mvd.isReadOnly());

			String inputMode = readonly ? "readonly" : "";

			sigOptionCheck();

			List< BaseInstance> children = getChildren();

			// If the event was fired from within this RadioButtonGroup,
			// only set the CHANGED_FLAG instead of rebuilding the buttons
			ComponentInstance sourceComponent = wcs.getOriginalEvent().getSourceComponentInstance();

			// A click on a radiobutton inside this group only marks the group changed, so the
			// buttons are not rebuilt and the clicked state is kept.
			if ((sourceComponent != null) && (sourceComponent.getControl() == null || sourceComponent.getControl().getParentInstance() == this) && ("click".equals(wcs.getOriginalEvent().getType()))
					&& ("radiobutton".equals(wcs.getOriginalEvent().getSourceComponentInstance().getType())))
			{
				setChangedFlag();
			}

			else
			{
				// the children are dynamic
				if (validAttribute && dynamicButtons && ((wcs.getDesignmode()) || (children.isEmpty())))
				{
					if (needsRender() || hasChanged())
					{
						try
						{
							// With descattribute set, the list's values and labels come from
							// valueAttribute and descAttribute; otherwise the list uses
							// dataAttribute alone.
							if (descAttribute.length() != 0)
							{
								controlDataList = controlBean.getDataList(controlBean.getCurrentRow(), dataAttribute, valueAttribute, descAttribute);
							}
							else
							{
								controlDataList = controlBean.getDataList(controlBean.getCurrentRow(), dataAttribute);
							}
							setChangedFlag();
							clearChildren();
						}
						catch (MXApplicationException ex)
						{
							String group = ex.getErrorGroup();
							String key = ex.getErrorKey();
							// If the query failed because of a bad attribute generate an error but
							// don't throw an exception
							if (group == null || key == null || !group.equals("system") || !key.equals("noattribute"))
							{
								// It wasn't a bad attribute query exception so rethrow it
								throw ex;
							}
							System.err.println(ex.getMessage());
							System.err.println("Invalid attribute '" + dataAttribute + "' specified for control '" + this.getId() + "' in app '" + page.getAppInstance().getId() + "'");
							this.validAttribute = false;
							clearChildren();
							dataAttribute = "";
						}

						if (controlDataList != null)
						{
							for (int i = 0; i < controlDataList.length; i++)
							{
								String resultValue = controlDataList[i][1];

								// With bidi enabled, each label is reshaped using the text
								// direction and expression type of the list's object and
								// attribute; if that fails, the plain label is kept.
								if (BidiUtils.isBidiEnabled())
								{
									try
									{
										String objName = controlBean.getList(controlBean.getCurrentRow(), dataAttribute).getName(); // Mbo
										String attr = (descAttribute.length() == 0 ? dataAttribute : descAttribute); // attribute

										resultValue =
												BidiUtils.processComplexexpression(controlDataList[i][1], BidiUtils.getMboTextDirection(objName, attr, true),
														BidiUtils.getMboComplexExpressionType(objName, attr), controlBean.getMXSession());
									}
									catch (MXException e)
									{
										e.printStackTrace();
									}
									catch (RemoteException e)
									{
										e.printStackTrace();
									}
								}
								// Button ids follow list position, e.g. a group "g" gets
								// "g_button_0", "g_button_1".
								ControlInstance radioButton = page.createRuntimeControlInstance(getId() + "_button_" + i, "radiobutton", this);
								radioButton.setProperty("label", resultValue);
								radioButton.setProperty("value", controlDataList[i][0]);
							}
						}
					}
				}
			}
			if ((children != null && children.size() > 0) && (!wcs.getDesignmode() || validAttribute || !dynamicButtons))
			{
				Iterator <BaseInstance> i = children.iterator();
				while (i.hasNext())
				{
					ControlInstance child = (ControlInstance) i.next();
					// The match ignores case, so a current value "approved" checks a button whose
					// value is "APPROVED"; every other button is set to unchecked.
					if (child.getProperty("value").equalsIgnoreCase(currentValue))
					{
						child.setProperty("checked", "true");
						if (child instanceof RadioButton)
						{
							checkedButton = (RadioButton) child;
						}
					}
					else
					{
						child.setProperty("checked", "false");
					}
					if (child.getProperty("value").equalsIgnoreCase(initialValue))
					{
						child.setProperty("default", "true");
					}
					if (this.buttonWidth.length() != 0)
					{
						if (child.getProperty("width").length() == 0)
						{
							child.setProperty("width", this.buttonWidth);
						}
					}
					child.setProperty("inputmode", inputMode);
					if (dynamicButtons)
					{
						// Dynamic buttons are forced to render again so their checked and
						// read-only state reaches the page.
						child.setNeedsRender(true);
					}
				}
			}
		}
		catch (MXException mxe)
		{
			mxe.printStackTrace();
		}
		catch (RemoteException rex)
		{
			rex.printStackTrace();
		}
		// The list is emptied before preRender so each button can register its id again in this
		// pass, in order.
		radioButtonComponents = new ArrayList<String>();
		preRender();
		setRenderNumber(0);
		int ret = 1;

		// The parent render runs only when something changed, a render is needed, or a child is
		// visible; otherwise the result is 1.
		if (hasChanged() || needsRender() || hasVisibleChildren())
		{
			ret = super.render();
		}
		return ret;
	}

	/**
	 * Gives each RadioButton child a preRender pass before the group renders; the result is always
	 * false.
	 */
	public boolean preRender()
	{
		{
			List< BaseInstance> children = getChildren();
			if (children != null && children.size() > 0)
			{
				Iterator <BaseInstance> i = children.iterator();
				while (i.hasNext())
				{
					ControlInstance child = (ControlInstance) i.next();
					if (child instanceof RadioButton)
					{
						((RadioButton) child).preRender();
					}
				}
			}

			return false;
		}
	}

	/**
	 * Keeps both the render id and the plain id of the component that draws the buttons.
	 */
	public void setRadioButtonsComponent(ComponentInstance comp)
	{
		radioButtonsComponentId = comp.getRenderId();
		radioButtonsComponentTrueId = comp.getId();
	}

	public String getRadioButtonsComponentId()
	{
		return radioButtonsComponentId;
	}

	public String getRadioButtonsComponentTrueId()
	{
		return radioButtonsComponentTrueId;
	}

	public void addRadioButtonComponentId(String id)
	{
		radioButtonComponents.add(id);
	}

	/**
	 * Returns {previous, next} with wrap-around. For ids [a,b,c]: a gives {c,b}, c gives {b,a},
	 * and a single [a] gives {a,a}. An id that is not in the list gives {null,null}.
	 */
	public String[] getSiblingButtonComponents(String id)
	{
		String prev = null, next;
		String[] results = new String[2];
		Iterator <String> comps = radioButtonComponents.iterator();
		while (comps.hasNext())
		{
			String current = comps.next();
			if (!current.equals(id))
			{
				prev = current;
			}
			else
			{
				if (comps.hasNext())
				{
					next = comps.next();
				}
				else
				{
					next = radioButtonComponents.get(0);
				}
				if (prev == null)
				{
					prev = radioButtonComponents.get(radioButtonComponents.size() - 1);
				}
				results[0] = prev;
				results[1] = next;
				break;
			}
		}

		return results;
	}

	public boolean isAsync()
	{
		// True only when the synchronous property is exactly "false".
		return getProperty("synchronous").equals("false");
	}

	/**
	 * Only one button gets tab index 0: the checked button, or the first child when nothing is
	 * checked. Every other button gets -1.
	 */
	public int getTabindex(RadioButton button)
	{
		int index = -1;
		if (button.equals(checkedButton))
		{
			index = 0;
		}
		if (checkedButton == null)
		{
			List< BaseInstance> children = getChildren();
			if (children.size() > 0 && button.equals(children.get(0)))
			{
				index = 0;
			}
		}

		return index;
	}

	public void setRenderNumber(int renderNumber)
	{
		this.renderNumber = renderNumber;
	}

	public int getRenderNumber()
	{
		return renderNumber;
	}

	

	public RadioButtonGroup()
	{
	}

	public void dataChangedEvent(DataBean speaker)
	{
	}

	public void structureChangedEvent(DataBean speaker)
	{
		// A change in the bean's structure marks the group changed, so the next render can fetch
		// the list again.
		this.setChangedFlag();
	}

	public RadioButton getCheckedButton() {
		return checkedButton;
	}

}
