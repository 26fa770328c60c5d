/*
 * JAXB binds an initial-view element that may hold a gps-defined child, a point-defined child or
 * both, filling the fields directly. Each child that is missing from the XML leaves its field
 * null, so callers must check both getters.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="initial-view")
@XmlAccessorType(XmlAccessType.FIELD)
public class InitialView implements Serializable {

	@XmlElement(name="gps-defined")
	private GPSDefined gpsDefined;

	@XmlElement(name="point-defined")
	private PointDefined pointDefined;

	public GPSDefined getGpsDefined() {
		return gpsDefined;
	}
	public void setGpsDefined(GPSDefined gpsDefined) {
		this.gpsDefined = gpsDefined;
	}

	public PointDefined getPointDefined() {
		return pointDefined;
	}
	public void setPointDefined(PointDefined pointDefined) {
		this.pointDefined = pointDefined;
	}
}
