/*
 * Binds one sr entry of the spatial-references list, pairing a wkid attribute with a definition
 * attribute, both kept as strings. JAXB needs the no-argument constructor and fills the fields
 * directly, while the two-argument constructor builds entries in code.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="sr")
@XmlAccessorType(XmlAccessType.FIELD)
public class SpatialReference implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable while this value is unchanged.
	 */
	private static final long serialVersionUID = 4181450209154203334L;

	@XmlAttribute(name="wkid")
	private String wkid;

	@XmlAttribute(name="definition")
	private String definition;

	public SpatialReference(){}

	public SpatialReference(String wkid,String definition){
		this.wkid = wkid;
		this.definition = definition;
	}

	public String getWkid() {
		return wkid;
	}
	public void setWkid(String wkid) {
		this.wkid = wkid;
	}

	public String getDefinition() {
		return definition;
	}
	public void setDefinition(String definition) {
		this.definition = definition;
	}
	
}
