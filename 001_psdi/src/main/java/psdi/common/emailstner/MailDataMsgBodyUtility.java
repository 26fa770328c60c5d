package psdi.common.emailstner;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import psdi.util.HTML;

/**
 * Helpers for HTML mail bodies that refer to inline images through cid: URIs.
 */
public class MailDataMsgBodyUtility {

	private final static String CIDMARKER = "cid:";

	/**
	 * May not be required but exists for expressly checking
	 * 
	 * @param msgBody
	 * @return
	 */
	public static boolean messageBodyContainsHtml(String msgBody) {
		if (msgBody != null && !msgBody.equals(""))
			return HTML.isHtml(msgBody);
		return false;
	}

	/**
	 * Parses HTML mail Body for any img src cid: elements (onlined images in
	 * the email body) and adds the return the src value as a List of Strings
	 * 
	 * @param msgBody
	 * @return
	 */
	public static List getImgSrcCidUris(String msgBody) {
		List imgSrcCidsUris = new ArrayList();

		// Throws on a null body. An empty body gives a document with no img elements.
		Document doc = Jsoup.parse(msgBody);

		Elements img = doc.getElementsByTag("img");
		for (Element el : img) {
			//get the src value
			String imgCidUri = null;
			imgCidUri = el.attr("src");
			// Sanity check, ensure src="" begins with "cid:"
			if (imgCidUri.length() >= CIDMARKER.length() && imgCidUri.toLowerCase().contains(CIDMARKER)) {
				String snip = imgCidUri.substring(0, CIDMARKER.length());
				if (snip.equalsIgnoreCase(CIDMARKER))
					imgSrcCidsUris.add(imgCidUri);
			}
		}

		return imgSrcCidsUris;
	}

	public static boolean imgSrcCidUriContainsBodyCid(List<String> imgCidUris, String bodyCid) {
		if (imgCidUris.isEmpty())
			return false;
		Iterator<String> iterator = imgCidUris.iterator();
		while (iterator.hasNext()) {
			String imgCidUri = iterator.next();
			// Matches the whole id, so a bodyCid of "img1" does not match "cid:img10".
			if (srcMatchesCid(imgCidUri, bodyCid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rewrites every img whose src refers to bodyCid. Jsoup returns a full re-serialized document,
	 * which adds html/head/body wrappers to a fragment.
	 */
	public static String replaceSrcCidUriWithWebUrl(String msgBody, String bodyCid, String webUrl) {
		Document doc = Jsoup.parse(msgBody);
		Elements img = doc.getElementsByTag("img");
		for (Element el : img) {
			if (srcMatchesCid(el.attr("src"), bodyCid)) {
				el.attr("src", webUrl);
			}
		}
		return doc.toString();
	}

	private static boolean srcMatchesCid(String src, String bodyCid) {
		if (src.equals(bodyCid))
			return true;
		return src.length() == CIDMARKER.length() + bodyCid.length()
				&& src.regionMatches(true, 0, CIDMARKER, 0, CIDMARKER.length())
				&& src.endsWith(bodyCid);
	}

}
