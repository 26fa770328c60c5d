/*
 * Lets a control bound to the placeholder attribute {CLASSSPECVALUE} show whichever of alnvalue,
 * numvalue or tablevalue applies to its row. initialize checks the control's dataattribute and, on
 * a match, registers this component as a listener on the control's data bean. Data or structure
 * change events clear the cached row, so the next hasChanged, needsRender, getProperty or click
 * call recomputes the attribute through setAttribute. When the chosen attribute changes, its
 * metadata properties are refreshed and attributeChanged forces a render, and render clears that
 * flag afterwards even if rendering throws.
 */
package psdi.webclient.system.controller;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.MboValueInfoStatic;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.DataBeanListener;
import psdi.webclient.system.runtime.WebClientRuntime;

public class DynamicAttributeComponent extends ComponentInstance implements DataBeanListener 
{
	private static final String MXEVENT = "mxevent";
	private static final String ALNVALUE = "alnvalue"; 
	private static final String SHOWMENU = "showmenu";
	private static final String SELECTVALUE = "selectvalue"; 
	private static final String MENUTYPE = "menutype";	
	private static final String MENUTYPE_NORMAL = "normal";	
	public static final String DYNAMICATTRIBUTE = "{CLASSSPECVALUE}";
	/**
	 * Order matters: setAttribute walks this array in order and treats index 2 as the table value
	 * that gets a menu.
	 */
	public static final String CLASSSPECVALUEATTRIBUTES[] = { ALNVALUE, "numvalue", "tablevalue" }; 
	private String currentAttribute = ALNVALUE;
	private boolean attributeChanged; 
	private boolean useDynamicAttribute;
	private DataBean dataBean; 
	/**
	 * -1 means no row is cached, so the next setAttribute call always recomputes.
	 */
	private int rowForAttribute = -1;
	private boolean tableValue; 

	/*
	 * Computes the atrribute and sets it
	 */
	private void setAttribute() 
        {
		ControlInstance control = getControl();
		String rowString = control.getRowNum();
		int row = -1;
		if (!WebClientRuntime.isNull(rowString)) 
                {
			row = Integer.parseInt(rowString);
		}
		// With no usable row number on the control, the bean's current row is used; if that is
		// also negative, only the table-value menu type is dropped and the previous attribute
		// stays.
		if (row < 0) 
                {
			row = dataBean.getCurrentRow();
			if (row < 0) 
                        {
				if (tableValue) 
                                {
					control.removeProperty(MENUTYPE);
				}
				return;
			}
		}
		// The result is cached per row; resetAttribute sets this back to -1 to force a recompute
		// after data changes.
		if (rowForAttribute == row) 
                {
			return;
		}
		rowForAttribute = row;
		String oldAttribute = currentAttribute;

		try 
                {
			final MboRemote mbo = dataBean.getMbo(row); 
			if (mbo != null)
                        { 
				boolean found = false;
				// The first non-read-only value wins in array order: with alnvalue read-only and
				// numvalue editable, numvalue is chosen and tableValue becomes false.
				MboValueData mvd[] = mbo.getMboValueData(CLASSSPECVALUEATTRIBUTES);
				for(int i = 0; i < mvd.length; i++) 
                                {
					if (!mvd[i].isReadOnly()) 
                                        {
						currentAttribute = CLASSSPECVALUEATTRIBUTES[i];
						tableValue = (i == 2);
						found = true;
						break;
					}
				}
				// When every value is read-only, the first non-null one is used; when all are also
				// null, currentAttribute keeps its previous value.
				if (!found) 
                                {
					for(int i = 0; i < mvd.length; i++) 
                                        {
						if (!mvd[i].isNull()) 
                                                {
							currentAttribute = CLASSSPECVALUEATTRIBUTES[i];
							tableValue = (i == 2);
							break;
						}
					}
				}
			}
			else 
                        { 
				this.tableValue = false;
			}
			// Only a table value gets the "normal" menu type; every other case sets it to an empty
			// string.
			control.setProperty(MENUTYPE, tableValue ? MENUTYPE_NORMAL : "");
		}
		catch(RemoteException e) 
                {
			e.printStackTrace();
		}
		catch(MXException e) 
                {
			e.printStackTrace();
		}
		// Compared with the attribute held before this call, so a new row with the same attribute
		// leaves attributeChanged false.
		attributeChanged = !currentAttribute.equals(oldAttribute);
		if (attributeChanged) 
                {
			MboValueInfoStatic mviStatic = null;
			try 
                        {
				// Publishes the new attribute's metadata as component properties so rendering uses
				// its length, type and column.
				mviStatic = dataBean.getMboValueInfo(currentAttribute);
				setProperty("truelength", String.valueOf(mviStatic.getLength(false)));
				setProperty("length", String.valueOf(mviStatic.getLength()));
				setProperty("isnumeric", String.valueOf(mviStatic.isNumeric()));
				setProperty("inttype", String.valueOf(mviStatic.getTypeAsInt()));
				setProperty("ispersistent", String.valueOf(mviStatic.isPersistent()));
				setProperty("entityname", mviStatic.getEntityName());
				setProperty("objectname", mviStatic.getObjectName());
				setProperty("attributename", mviStatic.getAttributeName());
				setProperty("columnname", mviStatic.getEntityColumnName());
			}
			catch(RemoteException e) 
                        {
				e.printStackTrace();
			}
			catch(MXException e) 
                        {
				e.printStackTrace();
			}
		}
	}

	/*
	 * Returns true if the state has changed.  
	 */
	public boolean hasChanged() 
        {
		if (useDynamicAttribute) 
                {
			setAttribute();
		}
		return attributeChanged || super.hasChanged();
	}
        
        public boolean isDynamicAttribute()
        {
            return useDynamicAttribute;
        }

	/*
	 * Returns current attribute value
	 */
	public String getProperty(String key) 
        {
		if (useDynamicAttribute) 
                {
			setAttribute();
			// Answers dataattribute with the resolved attribute instead of the placeholder the
			// control was configured with.
			if ("dataattribute".equals(key)) 
                        {
				return this.currentAttribute;
			}
		}
		return super.getProperty(key);
	}

	/*
	 * Sends state to client 
	 */
	public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException 
        {
		int ret = 1;
		try 
                {
			ret = super.render();
		}
		finally 
                {
			// Clearing here stops the same attribute change from triggering another render.
			attributeChanged = false;
		}
		return ret;
	}

	/*
	 * Called to determine if the component needs to render.  
	 */
	public boolean needsRender() 
        {
		if (useDynamicAttribute) 
                {
			setAttribute();
		}
		return attributeChanged || super.needsRender();
	}

	/*
	 * Checks if any propety has changed
	 */
	public boolean hasAnyPropertyChanged() 
        {
		// Does not call setAttribute, so it reflects only the last recompute done by hasChanged,
		// needsRender, getProperty or click.
		return attributeChanged || super.hasAnyPropertyChanged();
	}

	/*
	 * Initializes the component
	 */
	public void initialize() 
        {
		// find out if the data source is the dynamic attribute
		ControlInstance control = getControl();
		useDynamicAttribute = DYNAMICATTRIBUTE.equals(control.getProperty("dataattribute"));

                if (useDynamicAttribute) 
                {
			dataBean = control.getDataBean();
			// Registration happens before super.initialize, so change events reach resetAttribute
			// from the start.
			dataBean.addListener(this);
		}
		super.initialize();
	}

	/*
	 * When data changes, recompute properties
	 */
	public void resetAttribute() 
        {
		this.rowForAttribute = -1;
	}

	/*
	 * On click, a table value shows its menu, any other value does a select.
	 */
	public int click() throws RemoteException, MXException 
        {
		if (useDynamicAttribute) 
                {
			setAttribute();
			// super.getProperty is used to read the configured event directly; the swap below
			// makes table values show their menu and every other value do a select.
			String mxEvent = super.getProperty(MXEVENT);
			if (SHOWMENU.equals(mxEvent)) 
                        {
				if (!tableValue) 
                                {
					setProperty(MXEVENT, SELECTVALUE);
				}
			}
			else if (SELECTVALUE.equals(mxEvent)) 
                        {
				if (tableValue) 
                                {
					setProperty(MXEVENT, SHOWMENU);
				}
			}
		}
		
		return super.click();
	}

	/*
	 * Data Changed
	 */
	 
	public void dataChangedEvent(DataBean speaker) 
        {
		resetAttribute();
	}

	public void structureChangedEvent(DataBean speaker) 
        {
		resetAttribute();
	}
        
        public void cleanup()
        {
            // Drops the bean reference so later setAttribute calls no longer reach the bean.
            dataBean = null;
            super.cleanup();
        }
}
