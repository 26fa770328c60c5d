/*
 * Binds a point-defined element whose zoom-level, x and y attributes give a point and a zoom for
 * the initial map view. All three are Double, so any missing attribute stays null rather than
 * zero. There are no setters, so values come only from the constructor or from JAXB.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="point-defined")
@XmlAccessorType(XmlAccessType.FIELD)
public class PointDefined implements Serializable {

    @XmlAttribute(name="zoom-level")
    private Double zoomLevel;

    @XmlAttribute(name="x")
    private Double x;

    @XmlAttribute(name="y")
    private Double y;


    public PointDefined() {}

    public PointDefined(Double zoomLevel, Double x, Double y){
        this.zoomLevel = zoomLevel;
        this.x = x;
        this.y = y;
    }


    public Double getZoomLevel() {
        return zoomLevel;
    }

    public Double getX() {
        return x;
    }

    public Double getY() {
        return y;
    }
}
