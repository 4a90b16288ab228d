package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Like PathGetter, with the request at hand.
 */
public interface PathGetterWithRequest
{
	String getPath(String param, HttpServletRequest req);
}
