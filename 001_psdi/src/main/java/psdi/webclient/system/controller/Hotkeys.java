/*
 * Registers keyboard shortcuts grouped by key code. addHotkey localizes the shortcut text, derives
 * the ctrl and alt flags and the final character, maps that character to a key code through
 * WebClientRuntime.keycode, and appends an entry to that key code's list; getKeycodes and
 * getHotkeysForKeycode read the entries back. localize must run before getCtrlState or
 * getAltState, because those use modifier names that stay null until localize first caches them.
 * reset discards all registrations but keeps the cached modifier names.
 */
package psdi.webclient.system.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

public class Hotkeys
{
	/**
	 * Each key code maps to one entry per registration, so one key can carry several targets, and
	 * a repeated registration is appended again.
	 */
	private HashMap<Integer, List<List<Object>>> theHotkeys;
	final public static int IDX_KEYCODE = 0;
	final public static int IDX_CTRL = 1;
	final public static int IDX_ALT = 2;
	final public static int IDX_TARGET = 3;
	final public static int IDX_EVENT = 4;
	final public static int IDX_CHAR = 5;

	private String CTRL = null;
	private String ALT = null;
	public Hotkeys()
	{
		reset();
	}
	public void reset()
	{
		this.theHotkeys = new HashMap<>();
	}
	public String addHotkey(WebClientSession wcs, String hotkey, String target, String eventname)
	{
  	hotkey = localize(wcs, hotkey);
	  boolean ctrl = getCtrlState(hotkey);
	  boolean alt = getAltState(hotkey);
	  char ch = getAccessKey(hotkey);
	  Integer keycode = WebClientRuntime.keycode.get(ch);
		// A character with no key code is not registered, and the empty string tells the caller
		// so.
		if (keycode == null)
		{
			return "";
		}
		List<List<Object>> list = this.theHotkeys.get(keycode);
		if (list == null)
		{
			 list = new ArrayList<>();
			 this.theHotkeys.put(keycode,list);
		}
		// Element order must match the IDX_ constants, which readers of the entry lists use as
		// positions.
		List<Object> params = new ArrayList<>(5);
		params.add(keycode);
		params.add(Boolean.valueOf(ctrl));
		params.add(Boolean.valueOf(alt));
		params.add(target);
		params.add(eventname);
		params.add(ch+"");
		list.add(params);
		// Returns the localized text, for example "CTRL+S" with the configured modifier names in
		// place of ALT and CTRL.
		return hotkey;
	}
	private String fixAccessKeyForBrowser(WebClientSession wcs, String keyIn)
	{
		String retValue = keyIn;
		// In Firefox, ALT+B is prefixed with the control key (STRG for German locales).
		boolean isFirefox = (wcs.getRequest().getHeader("User-Agent").indexOf("Firefox") > -1);
    // Only an exact "ALT+B", ignoring case, is changed: in Firefox with a German locale "alt+b"
    // becomes "STRG+alt+b".
    if (isFirefox && "ALT+B".equals(keyIn.toUpperCase()))
		{
		  if (wcs.getRequest().getLocale().toString().toUpperCase().startsWith("DE"))
				retValue = "STRG+";
			else
			  retValue = "CTRL+";
			retValue += keyIn;
		}
		return retValue;
	}
  public String localize(WebClientSession wcs, String inkey)
  {
  	String hotkey = fixAccessKeyForBrowser(wcs,inkey);
    // The modifier names are read from the settings once and then cached; a setting that is null
    // or empty, like an exception, falls back to ALT and CTRL.
    if (ALT == null)
    	{
         String tempAlt = null;
         String tempCtrl = null;
         try
         {
         	tempAlt = wcs.getSettingsProperty("HOTKEY_ALT");
          tempCtrl = wcs.getSettingsProperty("HOTKEY_CTRL");
         }
         catch(Exception ex)
         {
         	tempAlt = "ALT";
          tempCtrl = "CTRL";
         }
         if (!WebClientRuntime.isNull(tempAlt))
         ALT = tempAlt;
         else
         ALT = "ALT";
         if (!WebClientRuntime.isNull(tempCtrl))
         CTRL = tempCtrl;
         else
         CTRL = "CTRL";
  	}
    // replace is case-sensitive, so with HOTKEY_ALT set to "Alt", "ALT+S" becomes "Alt+S" while
    // "alt+s" is left unchanged.
    if (hotkey != null && !"".equals(hotkey))
    {
       hotkey = hotkey.replace("ALT",ALT);
       hotkey = hotkey.replace("CTRL",CTRL);
    }
    return hotkey;

  }
	public Set<Integer> getKeycodes()
	{
		return this.theHotkeys.keySet();
	}
	public List<List<Object>> getHotkeysForKeycode(int keycode)
	{
		return this.theHotkeys.get(Integer.valueOf(keycode));
	}
	public boolean getCtrlState(String hotkey)
	{
		// The modifier may sit before or after a plus sign and is matched without regard to case:
		// "ctrl+s" and "S+CTRL" both give true.
		return hotkey.toLowerCase().contains(CTRL.toLowerCase() + "+") || hotkey.toLowerCase().contains("+" + CTRL.toLowerCase());
	}
	public boolean getAltState(String hotkey)
	{
		return hotkey.toLowerCase().contains(ALT.toLowerCase() + "+") || hotkey.toLowerCase().contains("+" + ALT.toLowerCase());
	}
	public char getAccessKey(String hotkey)
	{
		// The last character is the key, so "ALT+S" yields 'S'; an empty string throws
		// StringIndexOutOfBoundsException.
		return hotkey.charAt(hotkey.length() - 1);
	}

}
