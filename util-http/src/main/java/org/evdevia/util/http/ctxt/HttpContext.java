package org.evdevia.util.http.ctxt;

/**
 * The context of served resources.
 */
public interface HttpContext
{
	/**
	 * The MIME type for a file name or a suffix such as ".pdf"; null when it is not known.
	 */
	String getMimeType(String name);
}
