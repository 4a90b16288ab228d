/*
 * Exposes a file as a read-only, reusable HttpResource. Each writeToStream or makeDigest call
 * opens a fresh FileInputStream, copies it in bufferSize chunks and closes it, so the object holds
 * no open stream and close does nothing.
 */
package org.evdevia.util.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Date;

/**
 * HttpResource implementation based on a {@link File}.
 */
public class FileHttpResource implements HttpResource
{
	private final File file;
	private final int bufferSize;

	public FileHttpResource(File file, int bufferSize)
	{
		this.file = file;
		this.bufferSize = bufferSize;
	}

	public FileHttpResource(File file)
	{
		this.file = file;
		this.bufferSize = 16384;
	}

	@Override
	public void writeToStream(OutputStream os) throws IOException
	{
		try (InputStream is = openInputStream()) {
			final byte[] buf = new byte[bufferSize];
			int n;
			// Copying stops when read returns -1. With a zero-length buffer, read returns 0 and
			// the loop ends at once.
			while ((n = is.read(buf)) > 0)
				os.write(buf, 0, n);
		}
	}

	@Override
	public long makeDigest(MessageDigest md) throws IOException
	{
		try (InputStream is = openInputStream()) {
			long total = 0l;
			final byte[] buf = new byte[bufferSize];
			int n;
			while ((n = is.read(buf)) > 0) {
				md.update(buf, 0, n);
				total += n;
			}
			// Returns the number of bytes fed to the digest, which is the file length as read.
			return total;
		}
	}

	@Override
	public void readFromStream(InputStream is) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public Date getLastModified()
	{
		// File.lastModified returns 0 for a missing file, which gives the epoch date.
		return new Date(file.lastModified());
	}

	@Override
	public boolean isUpdateable()
	{
		return false;
	}

	@Override
	public boolean isReusable()
	{
		return true;
	}

	@Override
	public void close() throws IOException
	{
		// nop
	}

	public InputStream openInputStream() throws IOException
	{
		return new FileInputStream(file);
	}

	public int getBufferSize()
	{
		return bufferSize;
	}
}
