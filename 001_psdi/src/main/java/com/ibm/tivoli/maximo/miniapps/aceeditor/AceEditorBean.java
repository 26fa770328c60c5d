/*
 * Backs an editor control that shows script source held in a parent record attribute and writes
 * edits back to it. The attribute name comes from the control's dataattribute presentation option.
 * The update, getsource and getscripttype events are routed to methods by annotation. The two get
 * events also report the editor mode, python or javascript, which is derived from the parent's
 * scriptlanguage value.
 */
package com.ibm.tivoli.maximo.miniapps.aceeditor;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.miniapps.control.HasOptions;
import com.ibm.tivoli.maximo.miniapps.control.MiniAppControl;
import com.ibm.tivoli.maximo.miniapps.control.ResetListener;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEvent;
import com.ibm.tivoli.maximo.miniapps.control.annotations.MXEventParam;

import java.util.HashMap;
import java.util.Map;

import psdi.util.HTML;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class AceEditorBean extends DataBean implements HasOptions, ResetListener {

	@Override
	public void onReset() {
		
	}

	@Override
	public Map<String, ?> getOptions() {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("source", this.getParent().getString(getDataAttribute()));
		
		return map;
	}
	
	@MXEvent(value="update")
	public void updateSource(@MXEventParam(value="source")String source) throws MXException {
		// The incoming text passes through HTML.encodeTolerant before it is stored in the parent
		// attribute.
		getParent().setValue(getDataAttribute(), HTML.encodeTolerant(source));
	}
	
	@MXEvent(value="getsource")
	public JSONObject getSource() throws MXException {
		JSONObject o = new JSONObject();
		o.put("source", this.getParent().getString(getDataAttribute()));
		o.put("type", getScriptTypeFromBean());
		o.put("sourceType", getParent().getString("scriptlanguage"));
		return o;
	}
	
	@MXEvent(value="getscripttype")
	public JSONObject getScriptType() throws MXException {
		JSONObject o = new JSONObject();
		o.put("type", getScriptTypeFromBean());
		o.put("sourceType", getParent().getString("scriptlanguage"));
		return o;
	}
	
	private Object getScriptTypeFromBean() {
		// A null scriptlanguage gives python. Otherwise the value is lowercased and checked for
		// the substring ython, so Jython gives python and any other value gives javascript.
		String type = getParent().getString("scriptlanguage");
		if (type == null) {
			return "python";
		}
		type = type.toLowerCase();
		if (type.indexOf("ython") >= 0) {
			return "python";
		} else {
			return "javascript";	
		}
	}
	
	public String getDataAttribute() {
		// If the option is simply absent, get returns null and this method returns null. Only a
		// thrown error leads to the source fallback.
		try {
			return (String) getPresentationOptions().get("dataattribute");
		}
		catch(Throwable t) {
			t.printStackTrace();
			return "source";
		}
	}
	
	public JSONObject getPresentationOptions() {
		// The creator must be a MiniAppControl, or the cast throws.
		return ((MiniAppControl) getCreator()).getPresentationOptions();
	}
}
