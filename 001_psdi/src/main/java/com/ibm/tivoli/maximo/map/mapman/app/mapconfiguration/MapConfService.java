package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * One map service of a map configuration (a base map or an ESRI service): its name, URL, type,
 * transparency, whether it shows and whether it needs a token.
 */
@XmlRootElement(name="service")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapConfService implements Serializable {

	/**
	 * Kept fixed so that serialized configurations stay readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 3312587466413250187L;

	@XmlAttribute(name="name")
	private String name;

	@XmlAttribute(name="url")
	private String url;

	@XmlAttribute(name="type")
	private String type;

	/**
	 * A Float object, so an unset value stays null and JAXB writes no attribute for it. The two
	 * booleans are always written.
	 */
	@XmlAttribute(name="transparency")
	private Float transparency;

	@XmlAttribute(name="visible")
	private boolean visible;

	/**
	 * Written as the token-enabled attribute; false unless set.
	 */
	@XmlAttribute(name="token-enabled")
	private boolean tokenEnabled;

	public void setName(String name) {
		this.name = name;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTransparency(Float transparency) {
		this.transparency = transparency;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setTokenEnabled(boolean tokenEnabled) {
		this.tokenEnabled = tokenEnabled;
	}
}
