/*
 * Exposes operations to test, restart and list the managed datasources. The test and restart
 * operations run as one-time scheduler jobs whose UUID is returned at once, and they report
 * progress through localized messages on the job's logging callback. Lookups and restarts go
 * through the IDataSourceKeeper, while the ad-hoc connection test builds and closes a throwaway
 * pool without touching the keeper.
 */
package org.evdevia.util.jdbc.provider;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BiFunction;

import org.evdevia.util.aop.ThreadLocalManager;
import org.evdevia.util.aop.i18n.Messages;
import org.evdevia.util.jdbc.provider.api.IJdbcProviderApi;
import org.evdevia.util.sched.api.ILoggingCallback;
import org.evdevia.util.sched.impl.HasLoggingCallable;
import org.evdevia.util.sched.impl.JobStatusServiceImpl;
import org.evdevia.util.sched.impl.LoggingCallbackLogger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdbcProviderApiImpl extends JobStatusServiceImpl implements IJdbcProviderApi {
	private static final Logger log = LoggerFactory.getLogger(JobStatusServiceImpl.class);
	private static final Logger clog = new LoggingCallbackLogger(log);
	private IDataSourceKeeper dataSourceKeeper;
	private BiFunction<String, String, String> secretsService;

	@Override
	public UUID testConnection(final String url, final Map<String, String> additionalProperties) {
		return getOneTimeScheduler().scheduleJob(new HasLoggingCallable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Messages i18n = JdbcProviderMessages.getMessage(ThreadLocalManager.getLoginLocale());
				DataSourceRecord record = null;
				try {
					String name = "--noname--";
					clog.info(i18n.formatString("testConnectionUrl", url));
					Map<String, String> props = new HashMap<>(additionalProperties == null ? 1
							: additionalProperties.size() + 1);
					props.put("url", url);
					if (additionalProperties != null)
						props.putAll(additionalProperties);
					SecretsHelper.resolveSecretPassword(props, JdbcProviderApiImpl.this.secretsService);
					record = DataSourceHelper.createDataSource(props, name);
					if (DataSourceHelper.activateDataSource(name, record)) {
						clog.info(i18n.formatString("testConnectionUrlSucceeded", url));
						return Boolean.TRUE;
					}
					else {
						clog.error(i18n.formatString("testConnectionUrlFailed", url));
						return Boolean.FALSE;
					}
				}
				catch (InterruptedException e) {
					throw e;
				}
				catch (Throwable e) {
					clog.error(i18n.formatString("testConnectionUrlFailed", url), e);
					return Boolean.FALSE;
				}
				finally {
					if (record != null)
						record.getDataSource().close();
				}
			}
		});
	}

	/**
	 * Checks a managed datasource by calling DataSourceHelper.activateDataSource on its current
	 * record, not the keeper's activation that registers the service. The two-argument constructor
	 * takes a caller's logging callback, so a nested test logs into that job.
	 */
	private final class TestDataSourceCallable extends HasLoggingCallable<Boolean> {
		private final String datasourceName;

		public TestDataSourceCallable(String datasourceName) {
			super();
			this.datasourceName = datasourceName;
		}

		public TestDataSourceCallable(String datasourceName, ILoggingCallback cb) {
			super(cb);
			this.datasourceName = datasourceName;
		}

		@Override
		public Boolean call() throws Exception {
			Messages i18n = JdbcProviderMessages.getMessage(ThreadLocalManager.getLoginLocale());
			DataSourceRecord record = dataSourceKeeper.getDataSourceRecord(datasourceName);
			if (record == null) {
				clog.error(i18n.formatString("dataSourceDoesNotExist", datasourceName));
				return Boolean.FALSE;
			}
			else
				return DataSourceHelper.activateDataSource(datasourceName, record);
		}
	}

	@Override
	public UUID testDataSource(final String datasourceName) {
		return getOneTimeScheduler().scheduleJob(new TestDataSourceCallable(datasourceName));
	}

	@Override
	public UUID testAllDataSources() {
		// Tests every listed datasource in turn inside one job and counts the successes. Each test
		// uses this job's callback. The interrupt flag is checked and cleared after each
		// datasource, so a cancel stops the loop between tests. An inactive datasource that tests
		// fine is reported as working.
		return getOneTimeScheduler().scheduleJob(new HasLoggingCallable<Integer>() {
			@Override
			public Integer call() throws Exception {
				Messages i18n = JdbcProviderMessages.getMessage(ThreadLocalManager.getLoginLocale());
				Map<String, Boolean> datasources = dataSourceKeeper.listDataSources();
				clog.info(i18n.formatString("testingDataSources", datasources.size()));
				int nsuccesses = 0;
				for (Map.Entry<String, Boolean> e : datasources.entrySet()) {
					if (e.getValue().booleanValue())
						clog.info(i18n.formatString("dataSourceIsActive", e.getKey()));
					else
						clog.info(i18n.formatString("dataSourceIsInactive", e.getKey()));
					Callable<Boolean> callable = new TestDataSourceCallable(e.getKey(), getCallback());
					boolean r = callable.call();
					if (r) {
						nsuccesses++;
						if (!e.getValue().booleanValue())
							clog.info(i18n.formatString("dataSourceInactiveWorking", e.getKey()));
					}
					if (Thread.interrupted())
						throw new InterruptedException();
				}
				Integer ret = Integer.valueOf(nsuccesses);
				clog.info(i18n.formatString("dataSourcesTested", ret, datasources.size()));
				return ret;
			}
		});
	}

	@Override
	public UUID restartDataSource(final String datasourceName) {
		// The restart runs on the scheduler thread; the keeper does the shutdown, the rebuild and
		// the activation.
		return getOneTimeScheduler().scheduleJob(new HasLoggingCallable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return dataSourceKeeper.restartDataSource(datasourceName);
			}
		});
	}

	@Override
	public Map<String, Boolean> listDataSources() {
		return dataSourceKeeper.listDataSources();
	}

	public void setDataSourceKeeper(IDataSourceKeeper dataSourceKeeper) {
		this.dataSourceKeeper = dataSourceKeeper;
	}

	public void setSecretsService(BiFunction<String, String, String> secretsService) {
		this.secretsService = secretsService;
	}

}
