package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

public abstract class RequestHelper
{
	/**
	 * The path inside the servlet without its leading slash; empty for the servlet's root.
	 */
	public static String getResolvedPath(HttpServletRequest req)
	{
		final String pathInfo = req.getPathInfo();
		if (pathInfo == null)
			return "";
		return pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
	}

	/**
	 * The URL of the request with its query.
	 */
	public static String getRequestUrl(HttpServletRequest req)
	{
		final String query = req.getQueryString();
		return req.getRequestURL() + (query == null ? "" : "?" + query);
	}
}
