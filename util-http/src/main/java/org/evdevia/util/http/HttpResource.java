package org.evdevia.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

/**
 * A resource served over HTTP; closed after use.
 */
public interface HttpResource extends AutoCloseable
{
	void writeToStream(OutputStream os) throws IOException;

	/**
	 * Feeds the content to md and returns the number of bytes read.
	 */
	long makeDigest(MessageDigest md) throws IOException;

	void readFromStream(InputStream is) throws IOException;

	Date getLastModified();

	boolean isUpdateable();

	boolean isReusable();

	@Override
	void close() throws IOException;
}
