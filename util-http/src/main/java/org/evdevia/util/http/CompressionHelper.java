package org.evdevia.util.http;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * utilities to support sending HTTP responses in compressed format to clients that support that.  
 */
public abstract class CompressionHelper
{
	/**
	 * The property is read only once, when the class loads. Setting it later, or reassigning this
	 * field, does not change enableCompression.
	 */
	public static String ENABLE_COMPRESSION_PROPERTY = "org.evdevia.util.http.enableCompression";

	private static final boolean enableCompression = Boolean
			.parseBoolean(System.getProperty(ENABLE_COMPRESSION_PROPERTY, "true"));

	public static boolean isEnablecompression()
	{
		return enableCompression;
	}

	/**
	 * Order matters: for Accept-Encoding "*" the first entry, gzip, is chosen.
	 */
	public static final String[] DEFAULT_SUPPORTED_ENCODINGS = { "gzip", "deflate" };

	/**
	 * select the HTTP Content-Coding to use for compressed responses.
	 * 
	 * @param acceptEncoding
	 *            the Accept-Encoding header of the HTTP request
	 * @param supportedEncodings
	 *            an array of Content-Encodings from which to choose a coding
	 * @return one of the encodings from supportedEncodings or null if no
	 *         supported encoding compatible with the accepted encodings is
	 *         found.
	 */
	public static String selectCompressionCoding(final String acceptEncoding, final String[] supportedEncodings)
	{
		return AcceptHelper.selectAcceptItem(acceptEncoding, supportedEncodings);
	}

	/**
	 * Set up the OutputStream for the response to the request. This method
	 * inspects the Accept-Encoding header of the request to determine whether
	 * the response can be compressed and what coding to use for that. If so, it
	 * adds the Content-Encoding header to the response and returns the response
	 * OutputStream wrapped into the appropriate compressing FilterOutputStream.
	 * 
	 * @param req
	 *            request object to determine supported encoding from
	 * @param resp
	 *            response object where conditional Content-Encoding header is
	 *            added
	 * @return OutputStream to write the response to
	 * @throws IOException
	 */
	public static OutputStream setupResponseOutputStream(HttpServletRequest req, HttpServletResponse resp)
			throws IOException
	{
		String selectedEncoding = null;
		if (enableCompression) {
			final String acceptEncoding = req.getHeader("Accept-Encoding");
			selectedEncoding = selectCompressionCoding(acceptEncoding, DEFAULT_SUPPORTED_ENCODINGS);
		}
		// Without a coding the plain stream is returned and no Content-Encoding header is set.
		if (selectedEncoding == null)
			return resp.getOutputStream();
		// The header has to be set before anything is written, since headers cannot change once
		// the response is committed.
		resp.setHeader("Content-Encoding", selectedEncoding);
		if ("deflate".equals(selectedEncoding))
			return new DeflaterOutputStream(resp.getOutputStream());
		else
			return new GZIPOutputStream(resp.getOutputStream());
	}

	/**
	 * @return true if os is a compressed output stream.
	 * @see #finishOutputStream(OutputStream)
	 */
	public static boolean isCompressed(final OutputStream os)
	{
		// GZIPOutputStream extends DeflaterOutputStream, so this check covers both codings.
		return os instanceof DeflaterOutputStream;
	}

	/**
	 * Finishes the compressed output of a compressed response in case it is
	 * compressed or flushes os in case it is an uncompressed response.
	 * 
	 * @throws IOException
	 */
	public static void finishOutputStream(final OutputStream os) throws IOException
	{
		if (os instanceof DeflaterOutputStream) {
			DeflaterOutputStream dos = (DeflaterOutputStream) os;
			// finish writes the remaining compressed data and trailer but does not close the
			// underlying response stream.
			dos.finish();
		} else
			os.flush();
	}

	public static void sendError(final HttpServletResponse resp, final OutputStream os, final int status,
			final String message) throws IOException
	{
		sendError(resp, os, status, message, null);
	}

	/**
	 * A replacement for HttpServletResponse.sendError for compressed output
	 * streams. The method checks whether os is compressed and itself sends the
	 * status and writes an HTML error response. In case os is uncompressed,
	 * resp.sendError(status, message) is called straight away.
	 * 
	 * @throws IOException
	 */
	public static void sendError(final HttpServletResponse resp, final OutputStream os, final int status,
			String message, final Throwable e) throws IOException
	{
		// With compression set up, the error page is written through os, so it is encoded to match
		// the Content-Encoding header already set.
		if (os instanceof DeflaterOutputStream) {
			// Status and content type can no longer be changed once the response is committed.
			if (resp.isCommitted())
				throw new IllegalStateException();
			resp.setStatus(status);
			final OutputStreamWriter w = new OutputStreamWriter(os, "UTF-8");
			final PrintWriter pw = new PrintWriter(w);
			if (message == null)
				message = "An error occurred while accessing a compressed resource.";
			resp.setContentType("text/html; charset=UTF-8");
			pw.write("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n"
					+ "<title>Server Error ");
			pw.print(status);
			pw.write("</title>\n<head/>\n" + "<body>\n<h2>HTTP ERROR ");
			pw.print(status);
			pw.write("</h2>\n<p><![CDATA[");
			pw.write(message);
			pw.write("]]></p>\n");
			// Stack traces are included only when ResponseHelper does not hide them.
			if (e != null && !ResponseHelper.isHideStackTraces()) {
				pw.write("<h3>Caused by:</h3>\n<pre><![CDATA[");
				e.printStackTrace(pw);
				pw.write("]]></pre>\n");
			}
			pw.write("</body>\n</html>\n");
			// Closing the writer pushes its buffered text into os.
			pw.close();
			finishOutputStream(os);
		} else
			resp.sendError(status, message);
	}
}
