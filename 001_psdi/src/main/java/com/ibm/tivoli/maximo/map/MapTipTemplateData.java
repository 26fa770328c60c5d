package com.ibm.tivoli.maximo.map;

import java.util.Map;

/**
 * The map tip templates of one object on one map (a MAPTIP row): per template field
 * (MAPTIPTEMPLATE, MAPTIPSUMMARYTEMPLATE, MOUSEOVERTEMPLATE) the text whose {ATTRIBUTE}
 * placeholders take the record's values.
 */
public class MapTipTemplateData {

	private final Map<String, String> templates;

	public MapTipTemplateData(Map<String, String> templates) {
		this.templates = templates;
	}

	/**
	 * The template of the given field, or null.
	 */
	public String getTemplate(String templateField) {
		// Keys are stored upper-case, so any case of the field name finds its template.
		return templates.get(templateField.toUpperCase());
	}
}
