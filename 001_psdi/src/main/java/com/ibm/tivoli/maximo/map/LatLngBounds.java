package com.ibm.tivoli.maximo.map;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import com.ibm.json.java.JSONObject;

/**
 * The area the map shows: its south-west and north-east corners, as the map sends them
 * ({"southWest": {"lat": .., "lng": ..}, "northEast": {"lat": .., "lng": ..}}).
 */
public class LatLngBounds {

	private final double southWestLat;
	private final double southWestLng;
	private final double northEastLat;
	private final double northEastLng;

	public LatLngBounds(double southWestLat, double southWestLng, double northEastLat, double northEastLng) {
		this.southWestLat = southWestLat;
		this.southWestLng = southWestLng;
		this.northEastLat = northEastLat;
		this.northEastLng = northEastLng;
	}

	/**
	 * The bounds the JSON gives, or null when it gives none.
	 */
	public static LatLngBounds parseMapBounds(JSONObject bounds) {
		// Both corners must be JSON objects. Otherwise there are no bounds and null is returned.
		if (bounds == null || !(bounds.get("southWest") instanceof JSONObject) || !(bounds.get("northEast") instanceof JSONObject)) {
			return null;
		}
		JSONObject sw = (JSONObject) bounds.get("southWest");
		JSONObject ne = (JSONObject) bounds.get("northEast");
		return new LatLngBounds(number(sw, MapDataUtils.LAT_PROPERTY), number(sw, MapDataUtils.LNG_PROPERTY),
				number(ne, MapDataUtils.LAT_PROPERTY), number(ne, MapDataUtils.LNG_PROPERTY));
	}

	/**
	 * The bounds of the request's "bounds" parameter, or null.
	 */
	public static LatLngBounds parseMapBounds(HttpServletRequest request) {
		String bounds = request.getParameter("bounds");
		if (bounds == null || bounds.length() == 0) {
			return null;
		}
		try {
			// Text that is not valid JSON gives null, the same as no bounds.
			return parseMapBounds(JSONObject.parse(bounds));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Accepts a JSON number or numeric text. A missing key becomes "null", and parsing it throws
	 * NumberFormatException.
	 */
	private static double number(JSONObject corner, String key) {
		return Double.parseDouble(String.valueOf(corner.get(key)));
	}

	public double getSouthWestLat() {
		return southWestLat;
	}

	public double getSouthWestLng() {
		return southWestLng;
	}

	public double getNorthEastLat() {
		return northEastLat;
	}

	public double getNorthEastLng() {
		return northEastLng;
	}
}
