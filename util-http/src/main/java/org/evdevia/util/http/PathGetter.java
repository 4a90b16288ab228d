package org.evdevia.util.http;

/**
 * Maps a job id or request path to the path of the resource to serve; null when there is none.
 */
public interface PathGetter
{
	String getPath(String param);
}
