package org.evdevia.util.http.sec;

/**
 * Handed in by the application and put into the Velocity context as it is.
 */
public interface PageTokenService
{
}
