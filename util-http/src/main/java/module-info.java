/**
 * Declares the HTTP utility module: Gson and Jackson are needed only at compile time, while the
 * servlet, AOP, base utility, logging and java.net.http dependencies are passed on to readers of
 * the five exported packages.
 */
module org.evdevia.util.http
{
	requires static com.google.gson;
	requires static com.fasterxml.jackson.databind;
	requires static com.fasterxml.jackson.core;
	requires transitive org.aopalliance;
	requires transitive jakarta.servlet;
	requires org.apache.commons.codec;
	requires transitive org.evdevia.util.aop;
	requires transitive org.evdevia.util.base;
	requires transitive org.slf4j;
	requires transitive java.net.http;

	exports org.evdevia.util.http;
	exports org.evdevia.util.http.aop;
	exports org.evdevia.util.http.client;
	exports org.evdevia.util.http.ctxt;
	exports org.evdevia.util.http.sec;
}
