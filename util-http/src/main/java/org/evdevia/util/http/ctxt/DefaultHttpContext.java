/*
 * Answers MIME types by file name from the JDK's content-type table, through a shared stateless
 * instance that needs no setup.
 */
package org.evdevia.util.http.ctxt;

import java.net.URLConnection;

/**
 * Answers MIME types from the JDK's content-type table.
 */
public class DefaultHttpContext implements HttpContext
{
	private static final DefaultHttpContext INSTANCE = new DefaultHttpContext();

	public static DefaultHttpContext getInstance()
	{
		return INSTANCE;
	}

	@Override
	public String getMimeType(String name)
	{
		return URLConnection.getFileNameMap().getContentTypeFor(name);
	}
}
