/*
 * Root of the map configuration document that JAXB reads and writes. It joins the initial view,
 * base maps, service entries, map properties, spatial references, preload boxes and proxy settings
 * into one serializable object. Each part maps to a child element of map-configuration, and the
 * lists sit inside named wrapper elements. Fields are bound directly, so any part that is missing
 * from the XML leaves its field null.
 */
package com.ibm.tivoli.maximo.map.mapman.app.mapconfiguration;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="map-configuration")
@XmlAccessorType(XmlAccessType.FIELD)
public class MapConfiguration implements Serializable{

	/**
	 * A fixed serialVersionUID lets Java serialization read stored instances after class changes
	 * that keep this value.
	 */
	private static final long serialVersionUID = 1263635560701701272L;

	@XmlElement(name="initial-view")
	private InitialView initialView;

	/**
	 * baseMaps and esriServices both hold MapConfService items and differ only in their wrapper
	 * and item element names: basemaps/basemap and esri-services/esri-service.
	 */
	@XmlElement(name="basemap")
	@XmlElementWrapper(name="basemaps")
	private List<MapConfService> baseMaps;

	@XmlElement(name="esri-service")
	@XmlElementWrapper(name="esri-services")
	private List<MapConfService> esriServices;

	@XmlElement(name="map-properties")
	private MapProperties mapProperties;

	/**
	 * Each spatial reference is an sr element inside a spatial-references wrapper.
	 */
	@XmlElement(name="sr")
	@XmlElementWrapper(name="spatial-references")
	private List<SpatialReference> spatialReferences;

	/**
	 * The wrapper and its items share the name preloadBboxList, so the XML nests preloadBboxList
	 * elements inside a preloadBboxList element.
	 */
	@XmlElement(name="preloadBboxList")
	@XmlElementWrapper(name="preloadBboxList")
	private List<PreloadBbox> preloadBboxList;
	
	@XmlElement(name="proxy")
	private Proxy proxy;

	public InitialView getInitialView() {
		return initialView;
	}
	public void setInitialView(InitialView initialView) {
		this.initialView = initialView;
	}

	public List<MapConfService> getBaseMaps() {
		return baseMaps;
	}
	public void setBaseMaps(List<MapConfService> baseMaps) {
		this.baseMaps = baseMaps;
	}

	public List<MapConfService> getEsriServices() {
		return esriServices;
	}
	public void setEsriServices(List<MapConfService> esriServices) {
		this.esriServices = esriServices;
	}

	public MapProperties getMapProperties() {
		return mapProperties;
	}
	public void setMapProperties(MapProperties mapProperties) {
		this.mapProperties = mapProperties;
	}

	public List<PreloadBbox> getPreloadBboxList() {
		return preloadBboxList;
	}
	public void setPreloadBboxList(List<PreloadBbox> preloadBboxList) {
		this.preloadBboxList = preloadBboxList;
	}

	public List<SpatialReference> getSpatialReferences() {
		return spatialReferences;
	}
	public void setSpatialReferences(List<SpatialReference> spatialReferences) {
		this.spatialReferences = spatialReferences;
	}
	
	public Proxy getProxy() {
		return proxy;
	}
	public void setProxy(Proxy proxy) {
		this.proxy = proxy;
	}
}
