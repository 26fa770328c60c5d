/*
 * Sends a message's data to an HTTP endpoint and returns the answer's body. invoke first stores
 * the message metadata through the base class, merges it with the endpoint properties, and picks
 * the exit class that decides the URL, query parameters, headers and optional form body. It then
 * configures the connection with method, timeouts and basic authentication, writes the body, reads
 * the answer and lets the exit judge it.
 */
package psdi.iface.router;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import psdi.iface.mic.MaxEndPointInfo;
import psdi.iface.mic.MaxEndPointPropInfo;
import psdi.util.MXException;
import psdi.util.MXSystemException;

/**
 * Sends a message over HTTP: to URL with HTTPMETHOD (POST by default), basic authentication
 * from USERNAME and PASSWORD, the HEADERS, and timeouts CONNECTTIMEOUT and READTIMEOUT
 * (milliseconds). The class named by HTTPEXIT (a DefaultHTTPExit) shapes the request and reads
 * the answer.
 */
public class HTTPHandler extends BaseRouterHandler {

	/**
	 * The property names the handler declares for its endpoints, one static list shared by every
	 * instance.
	 */
	private static List<RouterPropsInfo> props = new ArrayList<RouterPropsInfo>();

	static {
		for (String name : new String[] { "URL", "HTTPMETHOD", "USERNAME", "PASSWORD", "HEADERS", "HTTPEXIT", "CONNECTTIMEOUT", "READTIMEOUT" }) {
			props.add(new RouterPropsInfo(name));
		}
	}

	public HTTPHandler() {
	}

	public HTTPHandler(MaxEndPointInfo endPointInfo) {
		super(endPointInfo);
	}

	public List<RouterPropsInfo> getProperties() {
		return props;
	}

	public byte[] invoke(Map<String, ?> metaData, byte[] data) throws MXException {
		// This must run first: getPropertyValue and getDestinationMap read the metadata it stores.
		data = super.invoke(metaData, data);
		Map<String, MaxEndPointPropInfo> httpInfo = getDestinationMap();
		DefaultHTTPExit exit = getExit();
		String url = exit.getURL(metaData, data, httpInfo);
		if (url == null) {
			throw new MXSystemException("iface", "could_not_sucessfully_sent", new Exception("No URL"));
		}
		try {
			Map<String, String> urlProps = exit.getURLProperties(metaData, data, httpInfo);
			if (urlProps != null && !urlProps.isEmpty()) {
				StringBuilder q = new StringBuilder(url).append(url.indexOf('?') >= 0 ? '&' : '?');
				for (Map.Entry<String, String> e : urlProps.entrySet()) {
					q.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
				}
				url = q.substring(0, q.length() - 1);
			}
			// Metadata is read before endpoint properties, so a message can override the method;
			// with neither set the request is a POST.
			String method = getPropertyValue("HTTPMETHOD");
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod(method == null ? "POST" : method.toUpperCase());
			// Timeouts are in milliseconds and must parse as int.
			if (getPropertyValue("CONNECTTIMEOUT") != null) {
				con.setConnectTimeout(Integer.parseInt(getPropertyValue("CONNECTTIMEOUT")));
			}
			if (getPropertyValue("READTIMEOUT") != null) {
				con.setReadTimeout(Integer.parseInt(getPropertyValue("READTIMEOUT")));
			}
			String user = getPropertyValue("USERNAME");
			// The header is "Basic " plus Base64 of the UTF-8 bytes of "user:password"; a missing
			// password gives "user:". No header is sent when the user name is empty.
			if (user != null && user.length() > 0) {
				String password = getPropertyValue("PASSWORD");
				String auth = user + ":" + (password == null ? "" : password);
				con.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			Map<String, String> headers = exit.getHeaderProperties(metaData, data, httpInfo);
			if (headers != null) {
				for (Map.Entry<String, String> e : headers.entrySet()) {
					con.setRequestProperty(e.getKey(), e.getValue());
				}
			}
			// When the exit returns form fields, they replace the message data as a URL-encoded
			// body, for example a=1&b=x+y.
			Map<String, String> form = exit.transformPayloadToFormData(metaData, data, httpInfo);
			if (form != null) {
				StringBuilder f = new StringBuilder();
				for (Map.Entry<String, String> e : form.entrySet()) {
					f.append(f.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				data = f.toString().getBytes(StandardCharsets.UTF_8);
			}
			// A GET request never carries a body, even when data is present.
			if (data != null && !con.getRequestMethod().equals("GET")) {
				con.setDoOutput(true);
				OutputStream out = con.getOutputStream();
				out.write(data);
				out.close();
			}
			int code = con.getResponseCode();
			// For codes of 400 and up the error stream is read; when it is null the body stays
			// empty.
			InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (in != null) {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
				in.close();
			}
			// The exit decides the result; the default one returns the body for 2xx codes and
			// throws for all others.
			return exit.processResponseData(code, con.getResponseMessage(), body.toByteArray());
		} catch (IOException e) {
			throw new MXSystemException("iface", "could_not_sucessfully_sent", e);
		}
	}

	/**
	 * A blank HTTPEXIT gives the default exit; otherwise the named class is loaded and built
	 * through its public no-argument constructor, and a reflective failure becomes an
	 * "invalidexit" error naming the class.
	 */
	private DefaultHTTPExit getExit() throws MXException {
		String exitClass = getPropertyValue("HTTPEXIT");
		if (exitClass == null || exitClass.trim().length() == 0) {
			return new DefaultHTTPExit();
		}
		try {
			return (DefaultHTTPExit) Class.forName(exitClass.trim()).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new MXSystemException("iface", "invalidexit", new Object[] { exitClass }, e);
		}
	}
}
