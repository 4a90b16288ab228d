/*
 * Exercises JdbcProvider and JdbcProviderApiImpl inside a fresh Felix framework per test, with H2
 * in-memory databases. Each test feeds configuration through updated. It then waits for the
 * asynchronous activation, which runs on a OneTimeSchedulerImpl backed by a test executor. After
 * that it checks records, registered DataSource and HealthCheck services, and job results. stop
 * shuts the provider down, then the executor, then the framework.
 */
package org.evdevia.util.jdbc.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.sql.DataSource;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.hc.api.HealthCheck;
import org.apache.felix.hc.api.Result;
import org.evdevia.util.sched.api.JobStatus;
import org.evdevia.util.sched.api.JobStatus.State;
import org.evdevia.util.sched.impl.OneTimeSchedulerImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.service.blueprint.container.ServiceUnavailableException;
import org.osgi.service.cm.ConfigurationException;

class JdbcProviderTest {
	/**
	 * IFEXISTS=TRUE makes H2 refuse to create a database, and nothing creates "missing", so each
	 * connection attempt fails.
	 */
	private static final String BAD_URL = "jdbc:h2:mem:missing;IFEXISTS=TRUE";

	@TempDir
	Path storage;
	private Framework framework;
	private BundleContext context;
	/** Records the delays it is asked for and waits a thousandth of them. */
	private final List<Long> delays = new CopyOnWriteArrayList<>();
	/**
	 * Records the requested delay in milliseconds, then reuses that number as microseconds; for
	 * example, 60000 ms is recorded but waits 60 ms, so the retry test sees the real intervals
	 * within its deadline.
	 */
	private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2) {
		@Override
		public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
			delays.add(unit.toMillis(delay));
			return super.schedule(command, unit.toMillis(delay), TimeUnit.MICROSECONDS);
		}
	};
	private final OneTimeSchedulerImpl scheduler = new OneTimeSchedulerImpl();
	private final JdbcProvider provider = new JdbcProvider();
	private final JdbcProviderApiImpl api = new JdbcProviderApiImpl();

	@BeforeEach
	void start() throws Exception {
		// Cleaning storage on first init keeps each test from seeing bundles cached by the
		// previous one.
		framework = new FrameworkFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE, storage.toString(),
				Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
		framework.start();
		context = framework.getBundleContext();
		scheduler.setScheduledExecutorService(executor);
		provider.setBundle(framework);
		provider.setOneTimeScheduler(scheduler);
		// The default secrets function always throws ServiceUnavailableException; the secrets test
		// relies on this to see an unresolved password.
		provider.setSecretsService((pid, key) -> {
			throw new ServiceUnavailableException("no secrets service", null);
		});
		api.setOneTimeScheduler(scheduler);
		api.setDataSourceKeeper(provider);
	}

	@AfterEach
	void stop() throws Exception {
		provider.shutdown();
		executor.shutdownNow();
		framework.stop();
		framework.waitForStop(10000);
	}

	/**
	 * Polls every 10 ms for up to 20 s, then asserts the condition once more, so a timeout fails
	 * instead of passing silently.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		final long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * Waits until the job has left PENDING and RUNNING, then fetches the status again for the
	 * caller.
	 */
	private JobStatus awaitJob(UUID id) throws InterruptedException {
		await(() -> {
			final State s = api.getJobStatus(id).getState();
			return s != State.PENDING && s != State.RUNNING;
		});
		return api.getJobStatus(id);
	}

	/**
	 * Builds a configuration dictionary from alternating keys and values; an odd count throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static Hashtable<String, Object> config(String... keyValues) {
		final Hashtable<String, Object> d = new Hashtable<>();
		for (int i = 0; i < keyValues.length; i += 2)
			d.put(keyValues[i], keyValues[i + 1]);
		return d;
	}

	/**
	 * Filters on the datasource.name service property; the tests that expect no match accept
	 * either null or an empty collection.
	 */
	private Collection<ServiceReference<DataSource>> services(String name) throws Exception {
		return context.getServiceReferences(DataSource.class, "(datasource.name=" + name + ")");
	}

	@Test
	void activatesRegistersRestartsAndShutsDownDataSources() throws Exception {
		// other.key lies outside datasource.<name>. and yields no datasource; a and b become two
		// records, and a's pool gets maxTotal 3.
		provider.updated(config("datasource.a.url", "jdbc:h2:mem:a;DB_CLOSE_DELAY=-1", "datasource.a.username", "sa",
				"datasource.a.maxTotal", "3", "datasource.b.url", "jdbc:h2:mem:b;DB_CLOSE_DELAY=-1", "other.key", "x"));
		await(() -> provider.listDataSources().equals(Map.of("a", true, "b", true)));
		final ServiceReference<DataSource> ref = services("a").iterator().next();
		assertEquals("jdbc:h2:mem:a;DB_CLOSE_DELAY=-1", ref.getProperty("datasource.url"));
		// The provider property is the registering bundle's symbolic name and version, here the
		// framework itself, since it is the bundle handed to setBundle.
		assertEquals("org.apache.felix.framework-" + framework.getVersion(), ref.getProperty("datasource.provider"));
		try (Connection c = context.getService(ref).getConnection()) {
			assertTrue(c.isValid(1));
		}
		assertEquals(3, provider.getDataSourceRecord("a").getDataSource().getMaxTotal());

		final DataSourceRecord a = provider.getDataSourceRecord("a");
		final DataSourceRecord b = provider.getDataSourceRecord("b");
		// Same settings for a, a new URL for b, other.key dropped: a keeps its record, while b
		// gets a new one and its old pool is closed.
		provider.updated(config("datasource.a.url", "jdbc:h2:mem:a;DB_CLOSE_DELAY=-1", "datasource.a.username", "sa",
				"datasource.a.maxTotal", "3", "datasource.b.url", "jdbc:h2:mem:b2;DB_CLOSE_DELAY=-1"));
		assertSame(a, provider.getDataSourceRecord("a"));
		assertNotSame(b, provider.getDataSourceRecord("b"));
		assertTrue(b.getDataSource().isClosed());
		await(() -> provider.listDataSources().equals(Map.of("a", true, "b", true)));

		// Dropping a closes its pool and removes its service before updated returns, as the next
		// assertions check without waiting.
		provider.updated(config("datasource.b.url", "jdbc:h2:mem:b2;DB_CLOSE_DELAY=-1"));
		assertTrue(a.getDataSource().isClosed());
		assertTrue(services("a") == null || services("a").isEmpty());
		assertEquals(1, provider.listDataSources().size());

		final DataSourceRecord b2 = provider.getDataSourceRecord("b");
		// shutdown closes the remaining pool and unregisters its service.
		provider.shutdown();
		assertTrue(b2.getDataSource().isClosed());
		assertTrue(services("b") == null || services("b").isEmpty());
	}

	@Test
	void retriesAFailingDataSourceAfterTheStartIntervals() throws Exception {
		// Each failed activation schedules another; the recorded delays are 0 for the first try,
		// then 5, 10, 15 and 30 s, then 60 s repeating.
		provider.updated(config("datasource.bad.url", BAD_URL));
		// Waiting for an eighth schedule shows that retrying goes on past the seven listed delays.
		await(() -> delays.size() >= 8);
		assertEquals(List.of(0L, 5000L, 10000L, 15000L, 30000L, 60000L, 60000L), delays.subList(0, 7));
		// The failing datasource stays listed, as inactive.
		assertEquals(Map.of("bad", false), provider.listDataSources());
		// Restarting an unknown name reports false instead of throwing.
		assertFalse(provider.restartDataSource("unknown"));
	}

	@Test
	void apiReportsThroughJobStatus() throws Exception {
		provider.updated(config("datasource.a.url", "jdbc:h2:mem:api;DB_CLOSE_DELAY=-1"));
		await(() -> provider.listDataSources().equals(Map.of("a", true)));

		// testConnection needs no configured datasource and accepts null properties; H2 creates
		// jdbc:h2:mem:other on demand, so it succeeds.
		JobStatus s = awaitJob(api.testConnection("jdbc:h2:mem:other", null));
		assertEquals(Boolean.TRUE, s.getResult());
		assertTrue(s.getMessages().contains("INFO: Connection to URL [jdbc:h2:mem:other] succeeded."), s.getMessages().toString());
		// The failure ends with FALSE and an ERROR message quoting the URL.
		s = awaitJob(api.testConnection(BAD_URL, Map.of("username", "sa")));
		assertEquals(Boolean.FALSE, s.getResult());
		assertTrue(s.getMessages().contains("ERROR: Connection to URL [" + BAD_URL + "] failed."), s.getMessages().toString());

		assertEquals(Boolean.TRUE, awaitJob(api.testDataSource("a")).getResult());
		// An unknown name ends the job with FALSE and exactly one error message.
		s = awaitJob(api.testDataSource("nope"));
		assertEquals(Boolean.FALSE, s.getResult());
		assertEquals(List.of("ERROR: Datasource [nope] does not exist."), s.getMessages());

		// testAllDataSources reports the count of working datasources as its result, not a
		// Boolean.
		s = awaitJob(api.testAllDataSources());
		assertEquals(1, s.getResult());
		assertEquals(List.of("INFO: Testing 1 datasources...", "INFO: Datasource [a] is active.", "INFO: 1 of 1 datasources work."),
				s.getMessages());

		final DataSourceRecord before = provider.getDataSourceRecord("a");
		// A restart through the API closes the old pool and leaves a active again.
		assertEquals(Boolean.TRUE, awaitJob(api.restartDataSource("a")).getResult());
		assertTrue(before.getDataSource().isClosed());
		assertEquals(Map.of("a", true), api.listDataSources());
		assertEquals(Boolean.FALSE, awaitJob(api.restartDataSource("nope")).getResult());
	}

	@Test
	void resolvesSecretPasswordsThroughTheSecretsFunction() throws Exception {
		// With the secrets service unavailable, the record's props keep the password reference as
		// configured.
		provider.updated(config("datasource.a.url", "jdbc:h2:mem:s1", "datasource.a.password", "secret::dbpw"));
		assertEquals("secret::dbpw", provider.getDataSourceRecord("a").getConfigProps().get("password"));
		// A "secret::" password is looked up by the key after the prefix, with
		// JdbcProvider.CONFIG_PID as pid, and the pool gets the resolved value.
		provider.setSecretsService((pid, key) -> JdbcProvider.CONFIG_PID.equals(pid) && "dbpw".equals(key) ? "pw" : null);
		provider.updated(config("datasource.a.url", "jdbc:h2:mem:s1", "datasource.a.password", "secret::dbpw"));
		assertEquals("pw", provider.getDataSourceRecord("a").getDataSource().getPassword());
	}

	@Test
	void rejectsSettingsThatDoNotParse() {
		// convert's IllegalArgumentException is caught in createDataSource and rethrown as a
		// ConfigurationException whose property is the key and whose message names the datasource
		// in brackets.
		final ConfigurationException e = assertThrows(ConfigurationException.class, () -> provider
				.updated(config("datasource.a.url", "jdbc:h2:mem:p", "datasource.a.maxTotal", "many")));
		assertEquals("maxTotal", e.getProperty());
		assertTrue(e.getMessage().contains("[a]"), e.getMessage());
		// A key with no one-argument BasicDataSource setter is refused as well.
		assertThrows(ConfigurationException.class,
				() -> provider.updated(config("datasource.a.url", "jdbc:h2:mem:p", "datasource.a.noSuchSetting", "1")));
		// health keys skip the setters, so an unparsable healthInterval surfaces as
		// IllegalArgumentException naming the datasource and the key, not as
		// ConfigurationException.
		final IllegalArgumentException healthInterval = assertThrows(IllegalArgumentException.class, () -> provider
				.updated(config("datasource.h.url", "jdbc:h2:mem:p", "datasource.h.healthTags", "db", "datasource.h.healthInterval", "soon")));
		assertTrue(healthInterval.getMessage().contains("[h]") && healthInterval.getMessage().contains("[healthInterval]"),
				healthInterval.getMessage());
	}

	@Test
	void registersHealthChecks() throws Exception {
		final String url = "jdbc:h2:mem:health;DB_CLOSE_DELAY=-1";
		// The table is made before configuration; DB_CLOSE_DELAY=-1 keeps the in-memory database
		// after this connection closes, and IFEXISTS=TRUE on the datasource URL lets the pool use
		// only that existing database.
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("CREATE TABLE probe (x INT)");
		}
		provider.updated(config("datasource.h.url", url + ";IFEXISTS=TRUE", "datasource.h.healthTags", "db, main",
				"datasource.h.healthQuery", "SELECT COUNT(*) FROM probe", "datasource.h.healthInterval", "30"));
		final ServiceReference<HealthCheck> ref = context.getServiceReferences(HealthCheck.class, null).iterator().next();
		// jdbc comes first, then the configured tags split at commas and trimmed.
		assertEquals(List.of("jdbc", "db", "main"), Arrays.asList((String[]) ref.getProperty("hc.tags")));
		assertEquals("JDBC DataSource h", ref.getProperty("hc.name"));
		// healthInterval "30" is registered as the Integer 30.
		assertEquals(30, ref.getProperty("hc.async.intervalInSec"));
		final HealthCheck check = context.getService(ref);
		assertEquals(Result.Status.OK, check.execute().getStatus());
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("DROP TABLE probe");
		}
		// With the table gone the health query fails, so the check turns CRITICAL although the
		// connection itself is still valid.
		assertEquals(Result.Status.CRITICAL, check.execute().getStatus());
		try (Connection c = DriverManager.getConnection(url)) {
			// SHUTDOWN closes the database for its open connections, and with IFEXISTS=TRUE no new
			// connection can recreate it; evict runs the pool's eviction before the last check.
			c.createStatement().execute("SHUTDOWN");
		}
		provider.getDataSourceRecord("h").getDataSource().evict();
		final Result gone = check.execute();
		assertEquals(Result.Status.CRITICAL, gone.getStatus());
		// An unknown name gives a null record.
		assertNull(provider.getDataSourceRecord("x"));
	}
}
