package org.evdevia.util.slf4osgi;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.osgi.framework.FrameworkUtil;
import org.slf4j.ILoggerFactory;
import org.slf4j.IMarkerFactory;
import org.slf4j.Logger;
import org.slf4j.helpers.BasicMarkerFactory;
import org.slf4j.helpers.NOPMDCAdapter;
import org.slf4j.spi.MDCAdapter;
import org.slf4j.spi.SLF4JServiceProvider;

/**
 * The SLF4J 2 provider that hands out Slf4OSGiLogger instances writing through one
 * Slf4OSGiLogService of this bundle. In OSGi, SLF4J finds it through the Service Loader Mediator
 * (the bundle's osgi.serviceloader capability).
 */
public class Slf4OSGiServiceProvider implements SLF4JServiceProvider, ILoggerFactory {
	private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();
	private final IMarkerFactory markerFactory = new BasicMarkerFactory();
	private final MDCAdapter mdcAdapter = new NOPMDCAdapter();
	private Slf4OSGiLogService logService;

	@Override
	public void initialize() {
		logService = new Slf4OSGiLogService(FrameworkUtil.getBundle(Slf4OSGiServiceProvider.class));
	}

	@Override
	public Logger getLogger(String name) {
		return loggers.computeIfAbsent(name, n -> new Slf4OSGiLogger(n, logService));
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		return this;
	}

	@Override
	public IMarkerFactory getMarkerFactory() {
		return markerFactory;
	}

	@Override
	public MDCAdapter getMDCAdapter() {
		return mdcAdapter;
	}

	@Override
	public String getRequestedApiVersion() {
		return "2.0.99";
	}
}
