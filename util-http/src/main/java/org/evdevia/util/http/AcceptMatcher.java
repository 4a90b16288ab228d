/*
 * Scores an accepted and supported item pair, and AcceptHelper multiplies this score by the
 * q-value.
 */
package org.evdevia.util.http;

public interface AcceptMatcher
{
	double matchItem(String acceptedItem, String supportedItem);
}
