/*
 * Resolves an endpoint name, or a bare handler name, to a new handler instance. getHandler reads
 * the endpoint's handler name and its properties, then builds the handler through a constructor
 * taking the endpoint info; getHandlerImpl builds one through a no-argument constructor. Both find
 * the class through handlerClass, names are upper-cased before every lookup, and query turns SQL
 * failures into system errors.
 */
package psdi.iface.router;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.server.DBManager;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Gives the handler of an endpoint (MAXENDPOINT, its properties in MAXENDPOINTDTL), or of a
 * handler name (MAXHANDLER) with no endpoint properties.
 */
public class Router {

	/**
	 * The handler of the endpoint, made with the endpoint's properties.
	 */
	public static RouterHandler getHandler(String endPointName) throws MXException {
		List<Object[]> rows = query("select handlername from maxendpoint where endpointname = ?", endPointName.toUpperCase());
		// An unknown endpoint is an application error, raised before any property or class is
		// looked up.
		if (rows.isEmpty()) {
			throw new MXApplicationException("iface", "InvalidEndPoint", new Object[] { endPointName });
		}
		Map<String, MaxEndPointPropInfo> props = new HashMap<String, MaxEndPointPropInfo>();
		for (Object[] r : query("select property, value from maxendpointdtl where endpointname = ?", endPointName.toUpperCase())) {
			// Property keys are upper-cased so lookups such as "URL" match however the property
			// was stored, while the info keeps the stored spelling; two names differing only in
			// case leave the later row.
			props.put(((String) r[0]).toUpperCase(), new MaxEndPointPropInfo((String) r[0], (String) r[1]));
		}
		MaxEndPointInfo info = new MaxEndPointInfo(endPointName.toUpperCase(), (String) rows.get(0)[0], props);
		try {
			// The handler class needs a public constructor taking MaxEndPointInfo; otherwise the
			// reflective failure becomes an "invalidhandler" error.
			return (RouterHandler) handlerClass((String) rows.get(0)[0]).getConstructor(MaxEndPointInfo.class).newInstance(info);
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("iface", "invalidhandler", new Object[] { rows.get(0)[0] }, e);
		}
	}

	/**
	 * A handler of the name with no endpoint: everything it needs comes with the message.
	 */
	public static RouterHandler getHandlerImpl(String handlerName) throws MXException {
		try {
			return (RouterHandler) handlerClass(handlerName).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("iface", "invalidhandler", new Object[] { handlerName }, e);
		}
	}

	/**
	 * A name missing from MAXHANDLER is an application error; a class that cannot be loaded is a
	 * system error wrapping the cause.
	 */
	private static Class<?> handlerClass(String handlerName) throws MXException {
		List<Object[]> rows = query("select handlerclass from maxhandler where handlername = ?", handlerName.toUpperCase());
		if (rows.isEmpty()) {
			throw new MXApplicationException("iface", "invalidhandler", new Object[] { handlerName });
		}
		try {
			return Class.forName((String) rows.get(0)[0]);
		} catch (ClassNotFoundException e) {
			throw new MXSystemException("iface", "invalidhandler", new Object[] { handlerName }, e);
		}
	}

	/**
	 * The values are bound to the statement's parameters in order.
	 */
	private static List<Object[]> query(String sql, Object... values) throws MXException {
		try {
			return DBManager.query(sql, values);
		} catch (SQLException e) {
			throw new MXSystemException("system", "sql", new Object[] { e.getMessage() }, e);
		}
	}
}
