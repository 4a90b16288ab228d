/*
 * Serves downloadable resources over GET after a login check. doGet binds the request and response
 * scope and the login principal to the current thread. doGetWithResources then derives the
 * resource path from the URL or from a configured path getter, sets the Content-Type,
 * Content-Disposition and cache headers, and streams the resource that the HttpResourceResolver
 * returns. The collaborators are injected through setters before requests are handled.
 */
package org.evdevia.util.http;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.autoclose.NoExceptionClosable;
import org.evdevia.util.http.aop.IHttpAwareSupport;
import org.evdevia.util.http.ctxt.DefaultHttpContext;
import org.evdevia.util.http.ctxt.HttpContext;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadServlet extends HttpServlet
{
	private static final long serialVersionUID = 4478910251103717663L;

	private static final Logger log = LoggerFactory.getLogger(DownloadServlet.class);

	/**
	 * The Z pattern letter prints the zone offset as digits, so UTC times end in +0000.
	 */
	private static final DateTimeFormatter RFC822_DF = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z",
			Locale.US);

	private static final ZoneId UTC_ZONE = ZoneId.of("UTC");

	/**
	 * Null means the default of 16384 bytes used by getBufferSize.
	 */
	private Integer bufferSize;
	private HttpResourceResolver resourceResolver;
	private HttpLoginService httpLoginService;
	/**
	 * When both getters are set, pathGetterWithRequest takes precedence. When neither is set, the
	 * path comes from the request URL.
	 */
	private PathGetter pathGetter;
	private PathGetterWithRequest pathGetterWithRequest;
	private IHttpAwareSupport httpAwareSupport;

	public void setBufferSize(Integer bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setResourceResolver(HttpResourceResolver resourceResolver)
	{
		this.resourceResolver = resourceResolver;
	}

	public void setHttpLoginService(HttpLoginService httpLoginService)
	{
		this.httpLoginService = httpLoginService;
	}

	public void setPathGetter(PathGetter pathGetter)
	{
		this.pathGetter = pathGetter;
	}

	public void setPathGetterWithRequest(PathGetterWithRequest pathGetterWithRequest)
	{
		this.pathGetterWithRequest = pathGetterWithRequest;
	}

	public void setHttpAwareSupport(IHttpAwareSupport httpAwareSupport)
	{
		this.httpAwareSupport = httpAwareSupport;
	}

	/**
	 * Determines whether downloaded resources are cacheable by the browser or how long. A
	 * value of zero sends no-cache headers, a positive value is interpreted as
	 * seconds to use for the max-age header field, a negative value sends no caching headers at all.
	 */
	public void setMaxAgeSeconds(int maxAgeSeconds)
	{
		this.maxAgeSeconds = maxAgeSeconds;
	}

	/**
	 * The default of 600 sends an Expires time ten minutes ahead and max-age=600.
	 */
	private int maxAgeSeconds = 600;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// The closeable is never null, since it is a no-op when no httpAwareSupport is set. It is
		// closed after the principal has been unbound.
		try (final NoExceptionClosable requestResponseCloseable = getRequestResponseCloseable(req, resp)) {
			final Principal principal = HttpCheckLoginHelper.checkLogin(httpLoginService, req, resp);
			if (principal == null) {
				log.warn("Refusing download without login");
				// Thrown out of doGet, so no download headers or body are written.
				throw new SecurityException("Access denied.");
			}
			ThreadLocalManager.bindLoginPrincipal(principal);
			try {
				doGetWithResources(req, resp);
			} finally {
				// Unbinding in finally keeps the principal from remaining bound for the next
				// request handled on the same thread.
				ThreadLocalManager.unbindLoginPrincipal();
			}
		}
	}

	private void doGetWithResources(HttpServletRequest req, HttpServletResponse resp) throws IOException
	{
		final HttpContext httpContext = DefaultHttpContext.getInstance();

		// Headers are set before the body is written, because the response may be committed once
		// output starts.
		final String fileName = getPathInfo(req);
		setResponseContentType(resp, httpContext, fileName);
		setResponseContentDispositionFilename(req, resp, fileName);
		setResponseCacheControlExpiry(resp);
		writeResourceToResponseStream(resp, fileName);
	}

	private void setResponseCacheControlExpiry(HttpServletResponse resp)
	{
		// Zero delegates to ResponseHelper for no-cache headers. A negative value sends no caching
		// headers at all.
		if (maxAgeSeconds == 0)
			ResponseHelper.setNoCacheHeaders(resp);
		else if (maxAgeSeconds > 0) {
			final ZonedDateTime now = ZonedDateTime.now(UTC_ZONE);
			resp.setHeader("Expires", RFC822_DF.format(now.plus(maxAgeSeconds, ChronoUnit.SECONDS)));
			resp.setHeader("Cache-Control", "private, max-age=" + maxAgeSeconds);
		}
	}

	private void writeResourceToResponseStream(HttpServletResponse resp, final String fileName) throws IOException
	{
		final ServletOutputStream os = resp.getOutputStream();
		// The resource is closed by try-with-resources before the servlet output stream is closed.
		try (final HttpResource httpResource = resourceResolver.resolveResource(fileName, getBufferSize())) {
			httpResource.writeToStream(os);
		}
		os.close();
	}

	private int getBufferSize()
	{
		return bufferSize != null? bufferSize : 16384;
	}

	private void setResponseContentDispositionFilename(HttpServletRequest req, HttpServletResponse resp,
			final String fileName)
	{
		String attachmentHeaderFileName = null;
		final String fileNameParam = req.getParameter("fileName");
		if (fileNameParam != null) {
			// if present, this overrides the fileName to use
			attachmentHeaderFileName = fileNameParam;
			if (log.isDebugEnabled())
				log.debug("Using attachmentHeaderFileName = [" + attachmentHeaderFileName
						+ "] since this value is given as fileName parameter.");
		} else {
			// Drops one trailing slash, then takes the last segment: 'docs/report.pdf/' gives
			// 'report.pdf', and 'a.txt' stays 'a.txt'.
			String fileNameToCheck = fileName.endsWith("/")? fileName.substring(0, fileName.length() - 1) : fileName;
			if (fileNameToCheck.contains("/"))
				attachmentHeaderFileName = fileNameToCheck.substring(fileNameToCheck.lastIndexOf("/") + 1);
			else
				attachmentHeaderFileName = fileNameToCheck;
			if (log.isDebugEnabled())
				log.debug("Using attachmentHeaderFileName = [" + attachmentHeaderFileName
						+ "] since this is the last token of the path.");
		}

		// Add Content-Disposition header with the file name suggestion to the visitor.
		String disposition = UrlHelper.getCompatibleContentDispositionAttachmentHeader(attachmentHeaderFileName);
		resp.setHeader("Content-Disposition", disposition);
	}

	private void setResponseContentType(HttpServletResponse resp, final HttpContext httpContext,
			final String fileName)
	{
		// The suffix follows the last dot in the whole path, so 'docs/a.tar.gz' looks up '.gz'.
		// Without a dot, no content type is set.
		final int lastDotPosition = fileName.lastIndexOf('.');
		if (lastDotPosition != -1) {
			final String suffix = fileName.substring(lastDotPosition + 1);
			final String contentType = httpContext.getMimeType("." + suffix);
			
			resp.setContentType(contentType);
			if (log.isDebugEnabled())
				log.debug("Set ContentType [" + contentType + "] based on path suffix [" + suffix + "]");
		} else if (log.isDebugEnabled())
			log.debug("Set no ContentType as the path contains no dot, i.e. no suffix could be determined.");
	}

	private String getPathInfo(HttpServletRequest req)
	{
		final String jobId = req.getParameter("jobId");
		String pathInfo = null;
		if (pathGetter == null && pathGetterWithRequest == null)
			pathInfo = getUrlBasedPathInfo(req, jobId);
		else
			pathInfo = getPathGetterPathInfo(req, jobId);
		return pathInfo;
	}

	private String getUrlBasedPathInfo(HttpServletRequest req, final String jobId)
	{
		String pathInfo;
		// A jobId only makes sense when a getter can translate it, so it is rejected in URL mode.
		if (jobId != null)
			throw new IllegalArgumentException(
					"If no pathGetter is set, specifying the jobId is senseless and thus forbidden.  Did you configure the DownloadServlet correctly?");
		pathInfo = req.getPathInfo();
		if (pathInfo == null)
			throw new IllegalArgumentException("No pathInfo in the request and no pathGetter set.");
		// One leading slash is removed, so '/docs/a.pdf' becomes 'docs/a.pdf'.
		if (pathInfo.startsWith("/"))
			pathInfo = pathInfo.substring(1);
		if (log.isDebugEnabled())
			log.debug("Received pathInfo = [" + pathInfo + "] from req.getPathInfo");
		return pathInfo;
	}

	private String getPathGetterPathInfo(HttpServletRequest req, final String jobId)
	{
		// The jobId takes precedence over the URL path info. Either one may be null and is passed
		// to the getter unchanged.
		final String pathGetterParam = jobId != null? jobId : req.getPathInfo();
		String pathInfo;
		if (pathGetterWithRequest != null)
			pathInfo = pathGetterWithRequest.getPath(pathGetterParam, req);
		else
			pathInfo = pathGetter.getPath(pathGetterParam);
		if (log.isDebugEnabled())
			log.debug("Passed [" + pathGetterParam + "] to pathGetter and received pathInfo = [" + pathInfo + "].");
		// A null result from the getter ends the request with an IllegalArgumentException.
		if (pathInfo == null)
			throw new IllegalArgumentException("No pathInfo available for pathGetterParam [" + pathGetterParam + "]");
		return pathInfo;
	}

	private NoExceptionClosable getRequestResponseCloseable(HttpServletRequest req, HttpServletResponse resp)
	{
		final NoExceptionClosable requestResponseCloseable;
		// A no-op closeable lets doGet use try-with-resources in every case.
		if (httpAwareSupport == null)
			requestResponseCloseable = () -> {
			};
		else
			requestResponseCloseable = httpAwareSupport.bindRequestResponseClosable(req, resp);
		return requestResponseCloseable;
	}

	@Override
	public String getServletInfo()
	{
		return "DownloadServlet";
	}
}
