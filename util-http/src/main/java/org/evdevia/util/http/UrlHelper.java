package org.evdevia.util.http;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public abstract class UrlHelper
{
	/**
	 * An attachment header with the name as UTF-8 in filename* (RFC 6266) and, for clients that
	 * do not read that, an ASCII fallback in filename.
	 */
	public static String getCompatibleContentDispositionAttachmentHeader(String fileName)
	{
		final StringBuilder fallback = new StringBuilder();
		for (char c : fileName.toCharArray())
			fallback.append(c >= 0x20 && c < 0x7f && c != '"' && c != '\\' ? c : '_');
		return "attachment; filename=\"" + fallback + "\"; filename*=UTF-8''" + encode(fileName).replace("+", "%20");
	}

	private static String encode(String s)
	{
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/**
	 * The decoded first value of the parameter in a query string, or null.
	 */
	public static String getStringParameter(String queryString, String name)
	{
		if (queryString == null)
			return null;
		for (String pair : queryString.split("&")) {
			final String[] kv = pair.split("=", 2);
			if (URLDecoder.decode(kv[0], StandardCharsets.UTF_8).equals(name))
				return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
		}
		return null;
	}

	/**
	 * Appends name=value, encoded, to the query of url, before any fragment.
	 */
	public static String appendQueryParameterToUrl(String url, String name, String value)
	{
		final int hash = url.indexOf('#');
		final String base = hash < 0 ? url : url.substring(0, hash);
		return base + (base.indexOf('?') < 0 ? '?' : '&') + encode(name) + '=' + encode(value)
				+ (hash < 0 ? "" : url.substring(hash));
	}
}
