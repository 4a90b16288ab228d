package org.evdevia.util.http.sec;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The sign-in service that the application hands in: who is logged in with a request, and that
 * user's locale and time zone.
 */
public interface HttpLoginService
{
	/**
	 * @return the logged-in principal, or null.
	 */
	Principal getLoginPrincipal(HttpServletRequest req);

	Locale getLoginLocale(HttpServletRequest req);

	TimeZone getLoginTimeZone(HttpServletRequest req);
}
