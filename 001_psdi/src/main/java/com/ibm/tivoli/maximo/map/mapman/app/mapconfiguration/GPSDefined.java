/*
 * JAXB binds the zoom-level attribute of a gps-defined element to the zoomLevel field, using the
 * no-argument constructor when reading XML. The field is a Double, so it stays null when the
 * attribute is absent.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="gps-defined")
@XmlAccessorType(XmlAccessType.FIELD)
public class GPSDefined implements Serializable{

    @XmlAttribute(name="zoom-level")
    private Double zoomLevel;

    public GPSDefined() {}

    public GPSDefined(Double zoomLevel){
        this.zoomLevel = zoomLevel;
    }

    public Double getZoomLevel() {
        return zoomLevel;
    }
}
