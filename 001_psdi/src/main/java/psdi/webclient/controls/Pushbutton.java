package psdi.webclient.controls;

import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.util.MXApplicationRecordLockException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.ResultsBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class Pushbutton extends ControlInstance
{
  public static final String DEFAULTBUTTON_PROPERTY = "defaultbutton";
  public static final String LASTBUTTON_PROPERTY = "lastbutton";

  public Pushbutton()
  {
  }

  public void initialize() 
  {
    super.initialize();
    //if record lock is enabled, the add row / dialog ok button of a dialog is disabled when there is no save sigoption and a cancel button exists.
    initAddRowForRecordLock();
    // Starting at the parent, the button registers itself as "defaultbutton" on the nearest
    // container that declares that property. It stops at the first container that already has a
    // value, or at the first one that is not a section.
    if(getProperty("default").equals("true"))
    {
      ControlInstance container;
      for(container = (ControlInstance)getParentInstance(); container != null; container = (ControlInstance)container.getParentInstance())
      {
        if(container.getDescriptor().getProperties().get("defaultbutton") != null)
        {
          if(!WebClientRuntime.isNull(container.getProperty("defaultbutton")))
            break;
          container.setProperty("defaultbutton", getId() + "-pb");
          if(!container.getType().contains("section"))
            break;
        }
      }

    }
    // The dialog is looked for two levels up first, as with a button inside a button group, and
    // then one level up.
    ControlInstance dialog = (ControlInstance)getParentInstance().getParentInstance();
    if(!(dialog instanceof Dialog))
      dialog = (ControlInstance)getParentInstance();
    // lastbutton always ends up pointing to the last button initialized in the dialog, because
    // each button overwrites the value.
    if(!getWebClientSession().getDesignmode() && ((dialog instanceof Dialog) || (dialog instanceof Messagebox)))
      dialog.setProperty("lastbutton", getId() + "-pb");
  }
  
  public void initAddRowForRecordLock()
  {
	  WebClientSession webClientSession = getWebClientSession();
	  AppInstance app = webClientSession.getCurrentApp();
	  ResultsBean rb = app.getResultsBean();
	  
	  boolean isAddRowEvent = false;
	  boolean isDialogOkEvent = false;
	  String type = getPage().getType();
	  if(rb != null && rb.isAppLockEnabled() && type.equalsIgnoreCase("dialog"))
	  {
		  isAddRowEvent = getProperty("mxevent").equals("addrow");
		  isDialogOkEvent = getProperty("mxevent").equals("dialogok");
		  if(isAddRowEvent || isDialogOkEvent)
		  {
			  try
			  {
				  boolean hasSaveSigoption = app.getDataBean().hasSigOptionAccess("SAVE");
				  String pageId = getPage().getId();
				  // The cast assumes the parent is a ButtonGroup. The button is disabled only when
				  // there is no SAVE sigoption, a cancel event exists, and the page is not one of
				  // the listed search, profile or list-tab query lookup pages.
				  if(!hasSaveSigoption && ((ButtonGroup)getParentInstance()).hasDialogCancelEvent() 
						  && (!app.onListTab()|| !getPage().getId().contains("query_lookup")) && !pageId.equalsIgnoreCase("searchsqry") 
						  && !pageId.equalsIgnoreCase("searchvmqr") && !pageId.equalsIgnoreCase("profiledefault")
						  && !pageId.equalsIgnoreCase("profilepersonal") && !pageId.equalsIgnoreCase("profilepassword"))
				  {
					  this.setDisabled(true);
				  }
				  else
					  this.setDisabled(false);
				  
			  }
			  catch(RemoteException | MXException e)
			  {
				  // A record-lock exception also disables the button; other failures leave its
				  // state unchanged.
				  if (e instanceof MXApplicationRecordLockException)
				  {
					  this.setDisabled(true);
				  }
				  else
					  e.printStackTrace();

			  }
		  }
	  }
  }


  public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
    // The add-attachment-image button is skipped only when the system property is explicitly "0".
    if (getProperty("mxevent").equals("ssaddnewattachmentimage") && "0".equals(WebClientRuntime.getWebClientSystemProperty("mxe.webclient.attachimage")))
    {
      return 1;
    }

    return super.render();
  }

  public boolean stopRender()
  {
    return false;
  }
  
  /**
   * Prevents removing the only button of a group
   */
  public boolean canRemove()
  {
	  // The only child of its parent can never be removed.
	  if(this.getParentInstance().getChildren().size() == 1)
		return false;
	  
	  else
		  return super.canRemove();
  }

  /**
   * Extends the id with the button's event (or menu type) and, inside a button group,
   * with its position among buttons of the same event.
   */
	public String getIdExtension()
	{
		String extension = super.getIdExtension();

		if (getParentInstance().maintainControlId())
		{
			String event = getProperty("mxevent");

			if (WebClientRuntime.isNull(event))
			{
				event = getProperty("mxeventjshandler");
			}

			if (event.length() > 0)
			{
				extension = extension + "_" + event;

				if (getParentInstance().getType().equals("buttongroup"))
				{
					Iterator children = getParentInstance().getChildren().iterator();
					int i = 0;

					while (children.hasNext())
					{
						// The cast assumes every child of the parent is a Pushbutton; any other
						// child throws ClassCastException.
						Pushbutton button = (Pushbutton)(children.next());

						if (button == this)
						{
							// For an event button, the suffix counts earlier siblings with the
							// same event, counting the jshandler when mxevent is null. For
							// example, the third "dialogok" button gets "_dialogok_2" and the
							// first gets no number.
							if (i > 0)
							{
								// extend the id with the number of preceding buttons that have the same event
								extension = extension + "_" + i;
							}

							return extension;
						}
						else
						{
							String buttonEvent = button.getProperty("mxevent");

							if (WebClientRuntime.isNull(buttonEvent))
							{
								buttonEvent = button.getProperty("mxeventjshandler");
							}

							if (event.equals(buttonEvent))
							{
								i++;
							}
						}
					}
				}
			}
			else
			{
				String menuType = getProperty("menutype");

				if (menuType.length() > 0)
				{
					extension = extension + "_" + menuType;
				}
				else if (getParentInstance().getType().equals("buttongroup"))
				{
					Iterator children = getParentInstance().getChildren().iterator();
					int i = 0;

					while (children.hasNext())
					{
						Pushbutton button = (Pushbutton)(children.next());

						if (button == this)
						{
							// Buttons with neither an event nor a menu type always get their
							// position, starting at "_0", unlike event buttons.
							extension = extension + "_" + i;
							return extension;
						}
						else
						{
							i++;
						}
					}
				}
			}
		}

		return extension;
	}
	
	public String createRenderId(String id, PageInstance page)
	{
		// Lookup pages add the page id so the same control id stays distinct across lookups.
		return page.isLookup() ? id + "_" + page.getId() : id;	
	}

	/**
	 * A button whose "selection" names a table acts on the rows selected there, as a view's
	 * context menu acts on its selected rows: its link carries their unique ids ("selection", as
	 * [1,2]), the first one ("uniqueid") and their object ("objectname"), and sends its
	 * "listevent" instead of its event when several are selected; with none selected it is not
	 * shown; its "uniqueid" may name another table, whose current row it then names instead (the
	 * resource the selected rows are given to); with "selectionformat" plain the ids go without
	 * the brackets (1,2), as the work assignment views send them. A button's "parameters" (name=value&amp;...) go
	 * with its event, a value :attribute being that of the app's record (projectid=:skdprojectid). A button whose
	 * "inputs" names request parameters (a,b:label,...) asks for them: a field each, sent with its event
	 * (as a canvas's client sends a node's place, or a report's number).
	 */
	protected void renderContent(PrintWriter out)
	{
		String tableId = getProperty("selection");
		String parameters = getProperty("parameters");
		String inputs = getProperty("inputs");
		if (!WebClientRuntime.isNull(inputs))
		{
			String target = WebClientRuntime.isNull(getProperty("targetid")) ? getId() : getProperty("targetid");
			out.print("<form method=\"post\" action=\"?" + getWebClientSession().getUISessionUrlParameter() + "\">"
					+ "<input type=\"hidden\" name=\"event\" value=\"" + WebClientRuntime.makesafevalue(getProperty("mxevent")) + "\">"
					+ "<input type=\"hidden\" name=\"targetid\" value=\"" + WebClientRuntime.makesafevalue(target) + "\">");
			for (String input : inputs.split(","))
			{
				// name, or name:label
				String[] parts = input.split(":", 2);
				out.print("<label>" + WebClientRuntime.makesafevalue(parts[parts.length - 1].trim()) + " <input name=\""
						+ WebClientRuntime.makesafevalue(parts[0].trim()) + "\"></label> ");
			}
			out.print("<input type=\"submit\" value=\"" + WebClientRuntime.makesafevalue(getProperty("label")) + "\"></form>");
			return;
		}
		if (WebClientRuntime.isNull(tableId) && WebClientRuntime.isNull(parameters))
		{
			super.renderContent(out);
			return;
		}
		String event = getProperty("mxevent");
		String target = WebClientRuntime.isNull(getProperty("targetid")) ? getId() : getProperty("targetid");
		String query = "";
		if (!WebClientRuntime.isNull(parameters))
		{
			java.util.regex.Matcher bind = java.util.regex.Pattern.compile("=:(\\w+)").matcher(parameters);
			StringBuffer filled = new StringBuffer();
			while (bind.find())
			{
				bind.appendReplacement(filled, "=" + java.util.regex.Matcher.quoteReplacement(encode(getWebClientSession().getCurrentApp().getAppBean().getString(bind.group(1)))));
			}
			query = "&" + bind.appendTail(filled);
		}
		try
		{
			if (!WebClientRuntime.isNull(tableId))
			{
				ControlInstance table = getWebClientSession().getControlInstance(tableId);
				List<MboRemote> rows = table == null || table.getDataBean() == null ? new ArrayList<MboRemote>() : table.getDataBean().getSelection();
				if (rows.isEmpty())
				{
					return;
				}
				List<String> ids = new ArrayList<String>();
				for (MboRemote row : rows)
				{
					ids.add(String.valueOf(row.getUniqueIDValue()));
				}
				event = rows.size() > 1 && !WebClientRuntime.isNull(getProperty("listevent")) ? getProperty("listevent") : event;
				String uniqueid = ids.get(0);
				if (!WebClientRuntime.isNull(getProperty("uniqueid")))
				{
					ControlInstance other = getWebClientSession().getControlInstance(getProperty("uniqueid"));
					MboRemote current = other == null || other.getDataBean() == null ? null : other.getDataBean().getMbo();
					if (current == null)
					{
						return;
					}
					uniqueid = String.valueOf(current.getUniqueIDValue());
				}
				String selection = "plain".equals(getProperty("selectionformat")) ? String.join(",", ids) : "[" + String.join(",", ids) + "]";
				query = "&selection=" + java.net.URLEncoder.encode(selection, "UTF-8") + "&uniqueid=" + uniqueid
						+ "&objectname=" + rows.get(0).getName() + query;
			}
			out.print("<a href=\"" + WebClientRuntime.makesafevalue(eventLink(event, target, null) + query) + "\">"
					+ WebClientRuntime.makesafevalue(getProperty("label")) + "</a>");
		}
		catch (Exception e)
		{
			out.print(WebClientRuntime.makesafevalue(e.getMessage()));
		}
	}
}
