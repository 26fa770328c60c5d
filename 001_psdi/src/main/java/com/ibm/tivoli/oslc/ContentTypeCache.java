package com.ibm.tivoli.oslc;

/**
 * The URI that names a document's content (MIME) type in a resource.
 */
public class ContentTypeCache {

	/**
	 * The IANA media type URI of a MIME type, such as
	 * http://www.iana.org/assignments/media-types/image/png; null for no type.
	 */
	public static String getURI(String contentType) {
		if (contentType == null || contentType.length() == 0) {
			return null;
		}
		// The type is trimmed and lower cased, so " Image/PNG" gives .../image/png. A string of
		// blanks gives the bare base URI.
		return "http://www.iana.org/assignments/media-types/" + contentType.trim().toLowerCase();
	}
}
