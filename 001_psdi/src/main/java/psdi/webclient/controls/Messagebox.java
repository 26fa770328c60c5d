/*
 * A message dialog whose buttons come from the "options" bit mask, and which turns the user's
 * choice into a return code for the event that raised the message. The initialize method sets the
 * text, icon and title, and builds one pushbutton per bit: 1 Close, 2 OK, 4 Cancel, 8 Yes, 16 No.
 * Each button sends a dialog event, and the OK, Yes, No and Cancel handlers pass their own bit to
 * processMsgReturn. That method takes the app's "originalMessageEvent" and
 * "originalMessageException", pops the dialog, unpauses the queue, records the answer and requeues
 * the event. The dialogclose method only pops the dialog and records no answer.
 */
package psdi.webclient.controls;

import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;

import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.ComponentInstance;
import psdi.webclient.system.controller.ControlInstance;
import psdi.webclient.system.controller.PageInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * A MessageBox class that publishes the following i18n localizable states:
 * MSG_BTNYES 	- label for the 'Yes' button on the dialog
 * MSG_BTNNO	- label for the 'No' button on the dialog
 * MSG_BTNOK	- label for the 'OK' button on the dialog
 * MSG_BTNCANCEL- label for the 'Cancel' button on the dialog
 * MSG_BTNCLOSE	- label for the 'Close' button on the dialog
 *
 */
public class Messagebox extends Dialog
{

	/**
	 * Declares whether or not display the messagebox with only a dialogclose option 
	 */
	private boolean dialogcloseonly = false;
	
  /**
   * This is set when initialize creates a Cancel button. It decides whether dialogcancel answers
   * with 4 or only closes the dialog.
   */
  private boolean hasCancel = false;

  public void initialize() 
  {
    WebClientSession wcs = getWebClientSession();
    PageInstance page = getPage();
    super.initialize();
    ComponentInstance mb_msg = getComponent("mb_msg");
    String msgId = getProperty("msgId");
    String msgString = getProperty("value");
    String hhcPropValue = msgString;
    if ( hhcPropValue.length() > 10 )
    {
    	hhcPropValue = getProperty("value").substring(0, 10);
    }
    
    mb_msg.setProperty("title", msgString);
    ComponentInstance mb_img = getComponent("mb_img");
    if(mb_img != null)
    mb_img.setProperty("src", getProperty("icon"));
    if(WebClientRuntime.isNull(getProperty("label")))
    {
    	setProperty("label", wcs.getMessage("ui", "msgboxtitle"));
        setProperty("preformattedtext", getProperty("preformattedtext"));
    }
    boolean defaultAlreadySet = false;
    // A zero or negative mask becomes 1, which shows a single Close button. A value that is not a
    // number makes parseInt throw a NumberFormatException.
    int options = Integer.parseInt(getProperty("options"));
    if(options <= 0) 
      options = 1;
    MXException mxexception;
    ControlInstance button;  
    String buttonLabel;  
    AppInstance app = wcs.getCurrentApp();
    // check if original message has a YesNoCancel
    // if so and if continueEvents are set 
    // then set additional event in page.
    mxexception = (MXException) app.get("originalMessageException");
    // When the pending message is a yes/no/cancel question with continue events, the session's
    // original event is kept on the page. processMsgReturn can then queue it once the matching
    // answer comes back.
    if(mxexception instanceof MXApplicationYesNoCancelException)
    {
       if(((MXApplicationYesNoCancelException)mxexception).getContinueEvents() > 0)
    	   page.put("YNCAdditionalEvent", wcs.getOriginalEvent());
    }
    // When OK is the only bit among the low five, a lone default OK button is built that sends
    // "dialogclose" rather than "dialogok". For example, options 2 gives that lone button, while
    // options 6 (6 & 31 = 6) takes the else branch and builds an OK button that answers 2 plus a
    // Cancel button.
    if((options & 31) == 2)
    { 
        buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNOK").getValue();
        // Formatting with no arguments applies MessageFormat quoting to the label, so a stored
        // "Don''t" is shown as "Don't".
        MessageFormat fmt = new MessageFormat(buttonLabel);  
        buttonLabel = fmt.format(new Object[0]);
        button = page.createRuntimeControlInstance(getId() + "_ok", "pushbutton", this);  
        button.setProperty("label", buttonLabel);
        button.setProperty("mxevent", "dialogclose");
        button.setProperty("default", "true");
        defaultAlreadySet = true;
    } else 
      {
        if((options & 8) > 0)
        {
            buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNYES").getValue();
            MessageFormat fmt = new MessageFormat(buttonLabel);
            buttonLabel = fmt.format(new Object[0]);
            button = page.createRuntimeControlInstance(getId() + "_yes", "pushbutton", this);
            button.setProperty("label", buttonLabel);
            button.setProperty("mxevent", "dialogyes");
            button.setProperty("default", "true");
            defaultAlreadySet = true;
        }
        if((options & 16) > 0)
        {
            buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNNO").getValue();
            MessageFormat fmt = new MessageFormat(buttonLabel);
            buttonLabel = fmt.format(new Object[0]);
            button = page.createRuntimeControlInstance(getId() + "_no", "pushbutton", this);
            button.setProperty("label", buttonLabel);
            button.setProperty("mxevent", "dialogno");
        }
        if((options & 2) > 0)
        {
            buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNOK").getValue();
            MessageFormat fmt = new MessageFormat(buttonLabel);
            buttonLabel = fmt.format(new Object[0]);
            button = page.createRuntimeControlInstance(getId() + "_ok", "pushbutton", this);
            button.setProperty("label", buttonLabel);
            button.setProperty("mxevent", "dialogok");
            // Yes takes the default when present, so OK is the default only when the mask has no
            // Yes bit: 8+2 makes Yes the default, while 2+4 makes OK the default.
            if(!defaultAlreadySet)
            {
                button.setProperty("default", "true");
                defaultAlreadySet = true;
            }
        }
        if((options & 4) > 0)
        {
            buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNCANCEL").getValue();
            MessageFormat fmt = new MessageFormat(buttonLabel);
            buttonLabel = fmt.format(new Object[0]);
            button = page.createRuntimeControlInstance(getId() + "_cancel", "pushbutton", this);
            button.setProperty("label", buttonLabel);
            button.setProperty("mxevent", "dialogcancel");
            hasCancel = true;
        }
        if((options & 1) > 0)
        {
            buttonLabel = wcs.getMaxMessage("messagebox", "MSG_BTNCLOSE").getValue();
            MessageFormat fmt = new MessageFormat(buttonLabel);
            buttonLabel = fmt.format(new Object[0]);
            button = page.createRuntimeControlInstance(getId() + "_close", "pushbutton", this);
            button.setProperty("label", buttonLabel);
            button.setProperty("mxevent", "dialogclose");
        }
      }
  }

  public int dialogok()
  {
    processMsgReturn(2);
    return 1;
  }



  public int dialogcancel()
  {
    // Without a Cancel button, a cancel event only closes the dialog and passes no return code
    // back.
    if(hasCancel)
    {
      processMsgReturn(4);
      return 1;
    } 
    else 
    {
      return dialogclose();
    }
  }

  public int dialogyes()
  {
    processMsgReturn(8);
    return 1;
  }

  public int dialogno()
  {
    processMsgReturn(16);
    return 1;
  }

  private void processMsgReturn(int msgReturn)
  {
    WebClientSession wcs = getWebClientSession();
    AppInstance app = wcs.getCurrentApp();
    WebClientEvent event = (WebClientEvent) app.get("originalMessageEvent");
    // The exception is removed from the app here, so a later message box starts without it. The
    // answer is recorded only after the dialog is popped and the queue unpaused.
    MXException mxe = (MXException) app.remove("originalMessageException");
    app.popPage(this);
    wcs.unPauseQueue();
    wcs.setUserInput(mxe, msgReturn);
    if(event != null)
    {
      event.setStatus(1);
      event.setMessageReturn(msgReturn);
      if(mxe instanceof MXApplicationYesNoCancelException)
        event.setMessageReturnId(((MXApplicationYesNoCancelException)mxe).getId());
          // This runs whenever the original event exists, not only for yes/no/cancel exceptions;
          // the instanceof test above guards only the id line.
          wcs.queueEvent(event);
    }
    if(mxe instanceof MXApplicationYesNoCancelException)
    {
        // If this MXApplicationYesNoCancelException has an additional event,
        // and if current message return contains this additional event
	int checkReturn = ((MXApplicationYesNoCancelException)mxe).getContinueEvents();
	// Every bit of the continue events must be present in the answer. With continueEvents 8 (Yes),
	// answer 8 gives 8 & 8 = 8 and the stored additional event is queued, while answer 16 gives 0
	// and nothing more is queued.
	if ( ( msgReturn & checkReturn ) == checkReturn ) 
	{
            WebClientEvent clientEvent = (WebClientEvent) this.get("YNCAdditionalEvent");
	    if (clientEvent != null) 
            {
		wcs.queueEvent(clientEvent ); 
	    }
      }
    }
  }
  
  /**
   * Closes this dialog.
   */
  public int dialogclose() 
  {
    WebClientSession wcs = getWebClientSession();
    AppInstance app = wcs.getCurrentApp();
    // Unlike processMsgReturn, this neither records user input nor requeues the original event.
    // The raising event therefore gets no answer.
    app.remove("originalMessageException");
    app.popPage(this);
    wcs.unPauseQueue();
    
    return 1;
  }
  
  /**
   * Declares whether or not display the messagebox with only a dialogclose option 
   */
  public boolean dialogcloseOnly()
  {
	  return this.dialogcloseonly;
  }
  
  /**
   * Overrides the default render() method.
   * If flag is set then will render the messagebox once and immediately close it.
   */
  public int render() throws NoSuchMethodException, IllegalAccessException, InvocationTargetException
  {
	  super.render();
	  // if flag is set then implicitly close the messagebox
	  if ( this.dialogcloseOnly() )
	  {
		  WebClientSession wcs = getWebClientSession();
		    AppInstance app = wcs.getCurrentApp();
		    app.remove("originalMessageException");
		    app.popPage(this, true);
		    wcs.unPauseQueue();
	  }
	  // The method returns 1 whatever the superclass render returned.
	  return 1;
  }
	
}
