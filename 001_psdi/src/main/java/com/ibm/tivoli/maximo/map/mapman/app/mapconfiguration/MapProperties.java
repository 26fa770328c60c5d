/*
 * Binds a map-properties element but declares no fields, so JAXB keeps none of that element's
 * content.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="map-properties")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapProperties implements Serializable{
}
