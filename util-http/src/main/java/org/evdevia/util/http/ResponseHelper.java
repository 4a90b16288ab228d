package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletResponse;

public abstract class ResponseHelper
{
	/**
	 * Read once, when the class loads, like CompressionHelper's property: stack traces are hidden
	 * from responses unless it is set to false.
	 */
	public static String HIDE_STACK_TRACES_PROPERTY = "org.evdevia.util.http.hideStackTraces";

	private static final boolean hideStackTraces = Boolean
			.parseBoolean(System.getProperty(HIDE_STACK_TRACES_PROPERTY, "true"));

	public static boolean isHideStackTraces()
	{
		return hideStackTraces;
	}

	public static void setNoCacheHeaders(HttpServletResponse resp)
	{
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Pragma", "no-cache");
		resp.setDateHeader("Expires", 0);
	}
}
