package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * An area whose map tiles are loaded ahead for use offline: its bounding box (xmin, ymin, xmax,
 * ymax) in its spatial reference, and the zoom levels loaded.
 */
@XmlRootElement(name="preloadBbox")
@XmlAccessorType(XmlAccessType.FIELD)
public class PreloadBbox implements Serializable {

	private static final long serialVersionUID = 5539846271780302216L;

	@XmlAttribute(name="areaId")
	private Long areaId;

	@XmlAttribute(name="areaName")
	private String areaName;

	@XmlAttribute(name="initialZoom")
	private Integer initialZoom;

	@XmlAttribute(name="finalZoom")
	private Integer finalZoom;

	/**
	 * Four values in the order xmin, ymin, xmax, ymax. JAXB writes one bbox element per value.
	 */
	@XmlElement(name="bbox")
	private List<Float> bbox;

	@XmlAttribute(name="spatialReference")
	private String spatialReference;

	/**
	 * No-argument constructor needed by JAXB when unmarshalling.
	 */
	public PreloadBbox() {}

	public PreloadBbox(String areaName, Integer initialZoom, Integer finalZoom, List<Float> bbox,
			String spatialReference) {
		this.areaName = areaName;
		this.initialZoom = initialZoom;
		this.finalZoom = finalZoom;
		this.bbox = bbox;
		this.spatialReference = spatialReference;
	}

	public void setAreaId(Long areaId) {
		this.areaId = areaId;
	}

}
