/*
 * Serves GET and form POST requests by rendering a Velocity template chosen from the request path.
 * For each request it builds a fresh context holding the request, the resolved locale and time
 * zone, a Tools instance, and optional messages and services. It then sets the content type and
 * cache headers and merges the template into the response. Thread-local values bound while
 * building the context are released in processRequest's finally block, and the optional request
 * binding in the finally blocks of doGet and doPost. Template lookup and merge failures are logged
 * and turned into 404 or 500 error responses, with optional detail text.
 */
package org.evdevia.util.velocity;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Pattern;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.aop.i18n.MessagesFactory;
import org.evdevia.util.http.AbstractResourceSerlvlet;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.RequestHelper;
import org.evdevia.util.http.ResponseHelper;
import org.evdevia.util.http.UrlHelper;
import org.evdevia.util.http.sec.HttpCheckLoginHelper;
import org.evdevia.util.http.sec.HttpLoginService;
import org.evdevia.util.http.sec.PageTokenService;
import org.evdevia.util.http.ctxt.HttpContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VelocityServlet extends AbstractResourceSerlvlet {
	private static final long serialVersionUID = 1064988477221345796L;

	private static final Logger log = LoggerFactory.getLogger(VelocityServlet.class);

	/**
	 * US locale keeps day and month names in English, as HTTP date headers expect, whatever the
	 * JVM default locale.
	 */
	private static final DateTimeFormatter RFC822_DF = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	private static final ZoneId UTC_ZONE = ZoneId.of("UTC");

	private HttpLoginService loginService;
	private PageTokenService pageTokenService;
	private VelocityEngineFactory engineFactory;

	private VelocityEngine engine;
	private String defaultTemplate;
	/**
	 * Used both to read templates and to encode the response, and named as the response charset.
	 */
	private String templateEncoding = "UTF-8";
	private String messagesPath;
	private String resourcePath;
	private HttpContext httpContext;

	/**
	 * Zero or less sends no-cache headers; a positive value lets clients cache for that many
	 * seconds.
	 */
	private int maxAgeSeconds;
	/**
	 * Matched against the whole template path; a match disables caching even when maxAgeSeconds is
	 * positive.
	 */
	private Pattern nocacheRegex;
	private String requestThreadLocalKey;

	/**
	 * null counts as off, so no nonce is put into the context unless this is set to true.
	 */
	private Boolean generateNonce;

	/**
	 * null counts as true, so error text then shows only the exception name and message.
	 */
	private Boolean hideStackTraces;

	/**
	 * null counts as true, in which case errors are sent with a status only.
	 */
	private Boolean hideExceptionMessage;

	/**
	 * Shared across requests; each request copies it into its own context map.
	 */
	private Map<String, Object> singletons;

	private final Random random = new SecureRandom();

	@Override
	public String getServletInfo() {
		return "VelocityServlet[" + resourcePath + "]";
	}

	protected Context buildInitialContext(HttpServletRequest req) {
		final Map<String, Object> singletonsParam;
		// Copying keeps values a template puts into its context out of the shared singletons map.
		if (singletons == null) {
			singletonsParam = new HashMap<String, Object>();
		} else {
			singletonsParam = new HashMap<String, Object>(singletons);
		}

		final Context context = new VelocityContext(singletonsParam);

		// A fresh random value is drawn for each request and exposed to templates as
		// $RequestNonce.
		if (generateNonce != null && generateNonce) {
			context.put("RequestNonce", "" + Math.abs(random.nextInt()));
		}

		context.put("req", req);
		Locale locale = null;
		TimeZone timeZone = null;
		// The locale falls back from the login service, to a "locale" query parameter, to the
		// request's own locale. The time zone falls back likewise from the login service, to a
		// "tz" query parameter, to the JVM default.
		if (loginService != null) {
			locale = HttpCheckLoginHelper.getLoginLocale(loginService, req);
			timeZone = HttpCheckLoginHelper.getLoginTimeZone(loginService, req);
		}
		if (locale == null) {
			String loc_s = UrlHelper.getStringParameter(req.getQueryString(), "locale");
			if (loc_s != null)
				locale = LocaleHelper.localeFromXsLanguage(loc_s);
		}
		if (locale == null) {
			locale = req.getLocale();
		}
		if (timeZone == null) {
			String tz_s = UrlHelper.getStringParameter(req.getQueryString(), "tz");
			if (tz_s != null)
				timeZone = TimeZone.getTimeZone(tz_s);
		}
		if (timeZone == null) {
			timeZone = TimeZone.getDefault();
		}
		context.put("locale", locale);
		context.put("timeZone", timeZone);

		Tools tools = new Tools(locale);
		context.put("tools", tools);

		if (messagesPath != null) {
			final ClassLoader cl;
			// Message bundles are loaded through the same class loader as templates when a factory
			// is set.
			if (engineFactory != null) {
				cl = engineFactory.getClassLoader();
			} else {
				cl = Thread.currentThread().getContextClassLoader();
			}
			Messages i18n = MessagesFactory.newMessages(locale, cl, messagesPath);
			context.put("i18n", i18n);
		}

		if (loginService != null)
			context.put("loginService", loginService);

		if (pageTokenService != null)
			context.put("pageTokenService", pageTokenService);

		// These bindings are recorded in tools, so processRequest can unbind them through
		// tools.destroy after rendering.
		tools.bindLoginLocale();
		tools.bindLoginTimeZone(timeZone);

		return context;
	}

	protected void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		final String resolvedPath = RequestHelper.getResolvedPath(req);
		Context context = buildInitialContext(req);
		log.info("Processing request to [{}].", RequestHelper.getRequestUrl(req));
		try {
			renderResponse(context, resolvedPath, resp);
		} finally {
			// Cleanup looks up $tools from the context, so if a template reassigns it the bindings
			// cannot be released and only a warning is logged.
			Object tools_o = context.get("tools");
			if (tools_o instanceof Tools) {
				Tools tools = (Tools) tools_o;
				tools.destroy();
			} else {
				log.warn("$tools has been replaced during the course of a velocity request, some thread locals may remain bound.");
			}
		}
	}

	protected void renderResponse(Context context, String resolvedPath, HttpServletResponse resp) throws IOException {
		String templatePath = resolvedPath;
		// A request with no path, such as one for the servlet root, renders defaultTemplate.
		if (templatePath == null || templatePath.isEmpty())
			templatePath = defaultTemplate;
		// Plain concatenation with no separator: resourcePath "web/" and path "index.vm" give
		// "web/index.vm", so resourcePath needs its own trailing slash.
		String res = resourcePath == null ? templatePath : (resourcePath + templatePath);
		// Loading the template before the writer is opened means a missing template throws before
		// any output, so doGet can still send a 404.
		Template tmpl = engine.getTemplate(res, templateEncoding);
		Writer writer = new OutputStreamWriter(resp.getOutputStream(), templateEncoding);
		boolean merged = false;
		try {
			String mimeType = "text/html";
			if (httpContext != null) {
				final String autoMimeType = httpContext.getMimeType(templatePath);
				if (autoMimeType != null) {
					mimeType = autoMimeType;
				}
			}
			// For example "text/html; charset=UTF-8" when HttpContext finds no mime type.
			resp.setContentType(mimeType + "; charset=" + templateEncoding);
			// Headers are set before merging, because merged output can commit the response and
			// headers set later would be lost.
			propagateAdditionalHeaders(resp, templatePath, mimeType);
			// A local copy, so a nocache match can zero it for this request only.
			int maxAgeSecs = maxAgeSeconds;
			// Block cache for nocache resources
			if (maxAgeSecs > 0 && nocacheRegex != null) {
				if (nocacheRegex.matcher(templatePath).matches()) {
					maxAgeSecs = 0;
				}
			}
			// With maxAgeSeconds 3600 and no regex match, this sends an Expires one hour ahead in
			// UTC and "Cache-Control: private, max-age=3600".
			if (maxAgeSecs <= 0) {
				ResponseHelper.setNoCacheHeaders(resp);
			} else {
				final ZonedDateTime now = ZonedDateTime.now(UTC_ZONE);
				resp.setHeader("Expires", RFC822_DF.format(now.plus(maxAgeSeconds, ChronoUnit.SECONDS)));
				resp.setHeader("Cache-Control", "private, max-age=" + maxAgeSeconds);
			}

			tmpl.merge(context, writer);
			writer.flush();
			merged = true;
		} finally {
			try {
				// Closing also closes the servlet output stream. After a failed merge the writer is
				// left unflushed, so doGet can still send the error status.
				if (merged)
					writer.close();
			} catch (IOException e) {
				log.warn("Error closing servlet output stream writer for template [" + templatePath + "]", e);
			}
		}
	}

	@SuppressWarnings("unused")
	protected void processMutiPartPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Always throws, so a multipart POST ends in a 500 response through doPost's catch.
		throw new ServletException("Processing of multipart/form-data POST request is unimplemented.");
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// The request is bound under requestThreadLocalKey for the whole call and unbound in
		// finally, even when rendering fails.
		try {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.bindResource(requestThreadLocalKey, req);
			processRequest(req, resp);
		} catch (ResourceNotFoundException e) {
			logException("doGet", e);
			// If getWriteAnyMessage is true, the bare status is sent; if false, the text from
			// createResponseText is added.
			if (getWriteAnyMessage()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, createResponseText(e));
			}
		} catch (Throwable e) {
			logException("doGet", e);
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, createResponseText(e));
		} finally {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.unbindResource(requestThreadLocalKey);
		}
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.bindResource(requestThreadLocalKey, req);
			// The media type is compared without its parameters, such as a charset or a boundary.
			final String mediaType = req.getContentType() == null ? null : req.getContentType().split(";")[0].trim();
			if ("application/x-www-form-urlencoded".equalsIgnoreCase(mediaType)) {
				processRequest(req, resp);
			} else if ("multipart/form-data".equalsIgnoreCase(mediaType)) {
				processMutiPartPost(req, resp);
			} else {
				super.doPost(req, resp);
			}
		} catch (ResourceNotFoundException e) {
			logException("doPost", e);
			if (getWriteAnyMessage()) {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			} else {
				resp.sendError(HttpServletResponse.SC_NOT_FOUND, createResponseText(e));
			}
		} catch (Throwable e) {
			logException("doPost", e);
			if (getWriteAnyMessage())
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			else
				resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, createResponseText(e));
		} finally {
			if (requestThreadLocalKey != null)
				ThreadLocalManager.unbindResource(requestThreadLocalKey);
		}
	}

	private String createResponseText(Throwable e) {
		// The text starts with the current offset date-time in brackets, then the exception's
		// simple class name and message. The stack trace is added only when hideStackTraces is
		// explicitly false.
		final boolean hideStack = hideStackTraces == null || hideStackTraces.booleanValue();
		final String timeStr = OffsetDateTime.now().toString();
		if (e == null) {
			return "[" + timeStr + "] No available exception \n - please contact your application administrator.";
		} else {
			final String eName = e.getClass().getSimpleName();
			final String eMessage = e.getMessage();
			if (hideStack) {
				return "[" + timeStr + "] Got [" + eName + "]: '" + eMessage + "'\n - please contact your application administrator.";
			} else {
				final StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				final String eStacktrace = sw.toString();
				return "[" + timeStr + "] Got [" + eName + "]: '" + eMessage + "'\n" + eStacktrace;
			}
		}
	}

	private void logException(String where, Throwable e) {
		final String name = e.getClass().getSimpleName();
		// The exception is passed last, so SLF4J logs its stack trace along with the message.
		log.error("VelocityServlet.{}(): Swallowing {}:", where, name, e);
	}

	public VelocityServlet() {
		super();
	}

	public String getResourcePath() {
		return resourcePath;
	}

	public void setResourcePath(String resourcePath) {
		this.resourcePath = resourcePath;
	}

	public HttpLoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(HttpLoginService loginService) {
		this.loginService = loginService;
	}

	public PageTokenService getPageTokenService() {
		return pageTokenService;
	}

	public void setPageTokenService(PageTokenService pageTokenService) {
		this.pageTokenService = pageTokenService;
	}

	public VelocityEngineFactory getEngineFactory() {
		return engineFactory;
	}

	public void setEngineFactory(VelocityEngineFactory engineFactory) {
		this.engineFactory = engineFactory;
		// An engine is built only when none is set yet, so an engine passed to setEngine before
		// this call is kept, while setEngine called afterwards replaces the built one.
		if (this.engineFactory != null && this.engine == null)
			this.engine = this.engineFactory.newVelocityEngine();
	}

	public VelocityEngine getEngine() {
		return engine;
	}

	public void setEngine(VelocityEngine engine) {
		this.engine = engine;
	}

	public String getDefaultTemplate() {
		return defaultTemplate;
	}

	public void setDefaultTemplate(String defaultTemplate) {
		this.defaultTemplate = defaultTemplate;
	}

	public String getTemplateEncoding() {
		return templateEncoding;
	}

	public void setTemplateEncoding(String templateEncoding) {
		this.templateEncoding = templateEncoding;
	}

	public String getMessagesPath() {
		return messagesPath;
	}

	public void setMessagesPath(String messagesPath) {
		this.messagesPath = messagesPath;
	}

	public Map<String, Object> getSingletons() {
		return singletons;
	}

	public void setSingletons(Map<String, Object> singletons) {
		this.singletons = singletons;
	}

	public synchronized void setMaxAgeSeconds(int seconds) {
		this.maxAgeSeconds = seconds;
	}

	public synchronized int getMaxAgeSeconds() {
		return maxAgeSeconds;
	}
	

	public Pattern getNocacheRegex() {
		return nocacheRegex;
	}

	public void setNocacheRegex(Pattern nocacheRegex) {
		this.nocacheRegex = nocacheRegex;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setHttpContext(HttpContext httpContext) {
		this.httpContext = httpContext;
	}

	public void setRequestThreadLocalKey(String requestThreadLocalKey) {
		this.requestThreadLocalKey = requestThreadLocalKey;
	}

	public void setGenerateNonce(Boolean generateNonce) {
		this.generateNonce = generateNonce;
	}

	public void setHideExceptionMessage(Boolean hideExceptionMessage) {
		this.hideExceptionMessage = hideExceptionMessage;
	}

	public boolean getWriteAnyMessage() {
		// True, meaning error responses carry no message text, unless hideExceptionMessage is
		// explicitly false.
		return this.hideExceptionMessage == null || this.hideExceptionMessage.booleanValue();
	}

	public void setHideStackTraces(Boolean hideStackTraces) {
		this.hideStackTraces = hideStackTraces;
	}
}
