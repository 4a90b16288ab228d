/*
 * Holds one extra response header name and value, plus optional path and MIME type patterns that
 * decide where the header applies. A null pattern leaves that criterion unrestricted.
 */
package org.evdevia.util.http;

import java.io.Serializable;
import java.util.regex.Pattern;

public class AdditionalHeader implements Serializable
{
	private static final long serialVersionUID = 1702841976833425700L;
	/**
	 * Matched with matches(), so the pattern must cover the whole resolved path, not just a
	 * substring.
	 */
	private Pattern pathRegex;
	private Pattern mimeTypeRegex;
	private String header;
	private String value;

	public AdditionalHeader()
	{
		// nop
	}

	public AdditionalHeader(String header, String value, Pattern pathRegex, Pattern mimeTypeRegex)
	{
		super();
		this.header = header;
		this.value = value;
		this.pathRegex = pathRegex;
		this.mimeTypeRegex = mimeTypeRegex;
	}

	public Pattern getPathRegex()
	{
		return pathRegex;
	}

	public void setPathRegex(Pattern pathRegex)
	{
		this.pathRegex = pathRegex;
	}

	public Pattern getMimeTypeRegex()
	{
		return mimeTypeRegex;
	}

	public void setMimeTypeRegex(Pattern mimeTypeRegex)
	{
		this.mimeTypeRegex = mimeTypeRegex;
	}

	public String getHeader()
	{
		return header;
	}

	public void setHeader(String header)
	{
		this.header = header;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
