package org.evdevia.util.http;

import java.io.IOException;

/**
 * Finds the resource for a path; null when there is none.
 */
public interface HttpResourceResolver
{
	HttpResource resolveResource(String path, int bufferSize) throws IOException;
}
