package com.ibm.tivoli.maximo.map;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * What the map control needs of the web request it answers: the event's parameters (as
 * MapDataUtils reads them), coordinates given as text, and the answer written back.
 */
public class MapWebUtils extends MapDataUtils {

	private static MXLogger logger = MXLoggerFactory.getLogger("maximo.map");

	/**
	 * Writes the content as the whole answer of the request.
	 */
	public void writeResponse(HttpServletResponse response, String content, String contentType, String encoding) {
		try {
			// The type and encoding are set before getWriter, because the servlet writer takes its
			// charset when it is obtained.
			response.setContentType(contentType);
			response.setCharacterEncoding(encoding);
			PrintWriter writer = response.getWriter();
			writer.write(content);
			writer.flush();
		} catch (IOException e) {
			// A write failure is logged, not thrown.
			logger.error("Failed to write the map response", e);
		}
	}

	/**
	 * A coordinate given as text (a control property); null when empty or not a number.
	 */
	public Double handlerStringCoords(String coord) {
		// Text is trimmed first. For example, " 12.5 " gives 12.5.
		if (coord == null || coord.trim().length() == 0) {
			return null;
		}
		try {
			return Double.valueOf(coord.trim());
		} catch (NumberFormatException e) {
			logger.error("Not a coordinate: '" + coord + "'");
			return null;
		}
	}
}
