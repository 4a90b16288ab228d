/*
 * Picks the best entry from a supported list for a comma-separated Accept-style header. Each part
 * is weighted by its q-value and, when an AcceptMatcher is given, also by the matcher's score for
 * each accepted and supported pair.
 */
package org.evdevia.util.http;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AcceptHelper
{
	private static final Logger log = LoggerFactory.getLogger(AcceptHelper.class);
	public static String selectAcceptItem(final String acceptedItems, final String[] supportedItems)
	{
		return selectAcceptItem(acceptedItems, supportedItems, null);
	}

	public static String selectAcceptItem(final String acceptedItems, final String[] supportedItems, AcceptMatcher matcher)
	{
		// Returns null on null input or an empty supported list, and also when the best weight is
		// not above zero, so q=0 parts never win. For example, 'gzip;q=0.5, deflate' against
		// {gzip, deflate} first picks gzip at 0.5, then deflate at 1.0 replaces it. A tie keeps
		// the earlier choice.
		String selectedItem = null;
		if (acceptedItems != null && supportedItems != null && supportedItems.length > 0) {
			final String[] encodingsWithQ = acceptedItems.split(",");
			double qSelected = -1;
			for (int i = 0; i < encodingsWithQ.length; ++i) {
				try {
					String[] encq = encodingsWithQ[i].split(";", 2);
					double q;
					if (encq.length > 1) {
						encq[1] = encq[1].trim();
						if (!encq[1].startsWith("q="))
							throw new IllegalArgumentException("No valid q-value after semicolon.");
						q = Double.parseDouble(encq[1].substring(2));
					} else
						q = 1.0d;
					if (q > qSelected) {
						encq[0] = encq[0].trim();
						// A wildcard selects the first supported item at the part's q-value.
						if ("*".equals(encq[0])) {
							// Just take an arbitrary, e.g the first supported
							// item
							selectedItem = supportedItems[0];
							qSelected = q;
						} else if (matcher == null) {
							for (String enc : supportedItems) {
								if (encq[0].equals(enc)) {
									selectedItem = enc;
									qSelected = q;
									break;
								}
							}
						} else {
							for (String enc : supportedItems) {
								final double qm = matcher.matchItem(encq[0], enc);
								if (qm * q > qSelected) {
									selectedItem = enc;
									qSelected = qm * q;
								}
							}
						}
					}
				} catch (Throwable e) {
					// A part with a bad q-value is logged and skipped, and the remaining parts are
					// still weighed.
					log.error("Received invalid accept part [" + encodingsWithQ[i] + "]: " + e .getMessage());
				}
			}
			if (qSelected <= 0.0d)
				selectedItem = null;
		}
		return selectedItem;
	}
}
