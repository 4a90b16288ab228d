/*
 * Stand-in for the maker's sign-in service (an HttpLoginService that the application hands in),
 * which is not rebuilt here. It knows only the bearer tokens it is given.
 */
package org.evdevia.login.stub;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.evdevia.util.http.sec.HttpLoginService;

/**
 * A request is logged in when it carries "Authorization: Bearer TOKEN" with one of the tokens
 * given to the constructor, mapped to user names. Locale and time zone are those given too.
 */
public class StubHttpLoginService implements HttpLoginService
{
	private final Map<String, String> usersByToken;
	private final Locale locale;
	private final TimeZone timeZone;

	public StubHttpLoginService(Map<String, String> usersByToken, Locale locale, TimeZone timeZone)
	{
		this.usersByToken = Map.copyOf(usersByToken);
		this.locale = locale;
		this.timeZone = timeZone;
	}

	private String user(HttpServletRequest req)
	{
		final String auth = req.getHeader("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? usersByToken.get(auth.substring(7)) : null;
	}

	@Override
	public Principal getLoginPrincipal(HttpServletRequest req)
	{
		final String user = user(req);
		return user == null ? null : () -> user;
	}

	@Override
	public Locale getLoginLocale(HttpServletRequest req)
	{
		return user(req) == null ? null : locale;
	}

	@Override
	public TimeZone getLoginTimeZone(HttpServletRequest req)
	{
		return user(req) == null ? null : timeZone;
	}
}
