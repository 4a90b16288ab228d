/*
 * Servlet base that adds configurable extra headers to resource responses. init turns numbered
 * init parameters into AdditionalHeader entries, and the setters can supply entries too.
 * Subclasses call propagateAdditionalHeaders with the resolved path and MIME type, and every entry
 * whose patterns match is set on the response.
 */
package org.evdevia.util.http;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractResourceSerlvlet extends HttpServlet
{

	private static final long serialVersionUID = -4240361333446135052L;
	private static final Logger log = LoggerFactory.getLogger(AbstractResourceSerlvlet.class);

	private List<AdditionalHeader> additionalHeaders;

	/**
	 * Both patterns must match the whole string. A null pattern matches anything, but a MIME
	 * pattern never matches a null mimeType. setHeader replaces an earlier value, so a later
	 * matching entry with the same name wins.
	 */
	protected void propagateAdditionalHeaders(HttpServletResponse resp, String resolvedPath, String mimeType)
	{
		if (additionalHeaders != null) {
			for (AdditionalHeader ah : additionalHeaders) {
				if ((ah.getPathRegex() == null || ah.getPathRegex().matcher(resolvedPath).matches())
						&& (ah.getMimeTypeRegex() == null
								|| (mimeType != null && ah.getMimeTypeRegex().matcher(mimeType).matches()))) {
					if (log.isDebugEnabled())
						log.debug("Sending additional header [{}: {}].", ah.getHeader(), ah.getValue());
					resp.setHeader(ah.getHeader(), ah.getValue());
				}
			}
		}
	}

	public void setAdditionalHeaders(List<AdditionalHeader> additionalHeaders)
	{
		this.additionalHeaders = additionalHeaders;
	}

	public void addAdditionalHeader(AdditionalHeader additionalHeader)
	{
		if (additionalHeaders == null)
			additionalHeaders = new ArrayList<AdditionalHeader>();
		additionalHeaders.add(additionalHeader);
	}

	public List<AdditionalHeader> getAdditionalHeaders()
	{
		return additionalHeaders;
	}

	@Override
	public void init() throws ServletException
	{
		final ServletConfig cfg = getServletConfig();
		int i = 0;
		// Reads additionalHeader.0, additionalHeader.1 and so on, and stops at the first missing
		// index, so entries after a gap in the numbering are ignored.
		for (;;) {
			final String cfgKey = "additionalHeader." + i;
			String p = cfg.getInitParameter(cfgKey);
			if (p == null)
				break;
			// The limit of 2 keeps any further colons in the value: 'X-A: b:c' gives the name X-A
			// and the value b:c. Both parts are trimmed.
			final String[] kv = p.split(":", 2);
			if (kv.length != 2)
				throw new ServletException("The value [" + p + "] of configuration key [" + cfgKey
						+ "] does not contain a colon to separate the name from the value of an additional header.");
			AdditionalHeader ah = new AdditionalHeader();
			ah.setHeader(kv[0].trim());
			ah.setValue(kv[1].trim());
			// Optional per-entry restrictions. An invalid regex makes Pattern.compile throw, which
			// aborts init.
			p = cfg.getInitParameter(cfgKey + ".pathRegex");
			if (p != null)
				ah.setPathRegex(Pattern.compile(p));
			p = cfg.getInitParameter(cfgKey + ".mimeTypeRegex");
			if (p != null)
				ah.setMimeTypeRegex(Pattern.compile(p));
			addAdditionalHeader(ah);
			++i;
		}
	}
}
