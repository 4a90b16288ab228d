/*
 * Helper object placed into each template context. It formats and parses numbers and dates under
 * either the request locale or fixed English. It also binds values to thread-local slots through
 * ThreadLocalManager. Every bound key is recorded so destroy can unbind them all once the request
 * ends, and the servlet calls destroy in a finally block after rendering.
 */
package org.evdevia.util.velocity;

import java.security.Principal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.http.LocaleHelper;
import org.evdevia.util.http.UrlHelper;

public class Tools {
    private final Locale locale;
    /**
     * Created on the first bind and null until then, which getThreadLocalKeys reports as null. A
     * key bound twice is recorded twice.
     */
    private List<String> threadLocalKeys;

    public Tools(Locale locale) {
        this.locale = locale;
    }

    public String fmtl(String fmt, Object... args) {
        return String.format(locale, fmt, args);
    }

    public String fmtc(String fmt, Object... args) {
        // Fixed English output keeps decimal points the same whatever the request locale:
        // fmtc("%.1f", 1.5) gives "1.5" where a German locale would give "1,5".
        return String.format(Locale.ENGLISH, fmt, args);
    }

    public String appendLocaleToUrl(String url) {
        return UrlHelper.appendQueryParameterToUrl(url, "locale", LocaleHelper.toXsLanguage(locale));
    }

    public Integer parseInt(String s) {
        return Integer.valueOf(s);
    }

    public Long parseLong(String s) {
        return Long.valueOf(s);
    }

    public Double parseDouble(String s) {
        return Double.valueOf(s);
    }

    public Boolean parseBoolean(String s) {
        // Never throws: any text other than "true" in any case, including null, gives false,
        // unlike the number parsers, which throw NumberFormatException.
        return Boolean.valueOf(s);
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public Date currentDate() {
        return new Date();
    }

    public Date millisToDate(long millis) {
        return new Date(millis);
    }

    public Date parseDateL(String pattern, String value) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(pattern, locale);
        return df.parse(value);
    }

    public Date parseDateC(String pattern, String value) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return df.parse(value);
    }

    public void bindThreadLocalResource(String key, Object resource) {
        ThreadLocalManager.bindResource(key, resource);
        if (threadLocalKeys == null)
            threadLocalKeys = new ArrayList<String>();
        threadLocalKeys.add(key);
    }

    public void bindLoginLocale() {
        bindThreadLocalResource(ThreadLocalManager.LOGIN_LOCALE_KEY, locale);
    }

    public void bindLoginTimeZone(TimeZone tz) {
        bindThreadLocalResource("org.evdevia.login::TimeZone", tz);
    }

    public void bindLoginPrincipal(Principal principal) {
        bindThreadLocalResource(ThreadLocalManager.LOGIN_PRINCIPAL_KEY, principal);
    }

    public List<String> getThreadLocalKeys() {
        if (threadLocalKeys == null)
            return null;
        return Collections.unmodifiableList(threadLocalKeys);
    }

    public void destroy() {
        if (threadLocalKeys != null) {
            int i = threadLocalKeys.size();
            // Unbinds in reverse order of binding, then drops the list so a second call does
            // nothing.
            while (--i >= 0)
                ThreadLocalManager.unbindResource(threadLocalKeys.get(i));
            threadLocalKeys = null;
        }
    }
}
