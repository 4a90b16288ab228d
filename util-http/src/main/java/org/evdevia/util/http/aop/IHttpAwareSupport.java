package org.evdevia.util.http.aop;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.evdevia.util.aop.autoclose.NoExceptionClosable;

/**
 * Handed in by the application: makes request and response available while a servlet works on
 * them, until the returned closable is closed.
 */
public interface IHttpAwareSupport
{
	NoExceptionClosable bindRequestResponseClosable(HttpServletRequest req, HttpServletResponse resp);
}
