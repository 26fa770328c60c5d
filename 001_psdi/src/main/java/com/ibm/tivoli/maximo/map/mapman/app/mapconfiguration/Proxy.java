package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The proxy part of a map configuration; a generated configuration has an empty one, so the
 * map services are reached directly.
 */
@XmlRootElement(name="proxy")
@XmlAccessorType(XmlAccessType.FIELD)
public class Proxy implements Serializable {

	/**
	 * No fields, so this marshals as an empty proxy element.
	 */
	private static final long serialVersionUID = 8146277709301557623L;
}
