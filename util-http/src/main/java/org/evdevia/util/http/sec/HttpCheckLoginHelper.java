package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Asks a login service about a request; without a service nobody is logged in.
 */
public abstract class HttpCheckLoginHelper
{
	/**
	 * @return the logged-in principal, or null.
	 */
	public static Principal checkLogin(HttpLoginService service, HttpServletRequest req, HttpServletResponse resp)
	{
		return service == null ? null : service.getLoginPrincipal(req);
	}

	public static Locale getLoginLocale(HttpLoginService service, HttpServletRequest req)
	{
		return service == null ? null : service.getLoginLocale(req);
	}

	public static TimeZone getLoginTimeZone(HttpLoginService service, HttpServletRequest req)
	{
		return service == null ? null : service.getLoginTimeZone(req);
	}
}
