/*
 * Exercises assorted utilities: hex, BCD and zero-terminated string helpers, IPv4 conversions,
 * listing a package's classes, a map view that converts keys and values, a keyed object pool, and
 * a timer that wakes and stops a worker thread. The thread test depends on an order: start the
 * timer, wait for wakeups, cancel the timer, request the stop, then join.
 */
package org.evdevia.util.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

import org.evdevia.util.io.IOUtil;
import org.evdevia.util.lang.MappedMap;
import org.evdevia.util.lang.Util;
import org.evdevia.util.lifecycle.ObjectCreatable;
import org.evdevia.util.lifecycle.ObjectFactory;
import org.evdevia.util.lifecycle.Recyclable;
import org.evdevia.util.lifecycle.impl.ReflectionRecycler;
import org.evdevia.util.net.NetUtil;
import org.evdevia.util.reflect.PackageHelper;
import org.evdevia.util.sec.Hasher;
import org.evdevia.util.sec.PlainPasswordHasher;
import org.evdevia.util.thread.ThreadTimer;
import org.evdevia.util.thread.TimedThread;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilHelpersTest {

	@Test
	void bytesHexBcdAndZeroTerminated() throws IOException {
		// Lower-case byte pairs, separated by a space.
		assertEquals("0a ff", Util.asHex(new byte[] { 0x0a, (byte) 0xff }));
		// The decoder accepts a 0x prefix and spaces between bytes.
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, Util.decodeHexstring("0x0a ff"));
		// Packed BCD puts one decimal digit per nibble: 1234 becomes 0x12 0x34.
		assertArrayEquals(new byte[] { 0x12, 0x34 }, Util.asBCD16(1234));
		assertEquals(1234, Util.decodeBCD(Util.asBCD16(1234)));
		// The sign is not counted: -123 has 3 digits.
		assertEquals(3, Util.decimalLength(-123L));
		final byte[] z = Util.createZeroTerminatedString("abc");
		assertArrayEquals(new byte[] { 'a', 'b', 'c', 0 }, z);
		assertEquals("abc", Util.parseZeroTerminatedString(z));
		// Reading stops at the first zero byte, which stays in the result, so 'c' is never
		// returned.
		assertArrayEquals(new byte[] { 'a', 'b', 0 },
				IOUtil.readZeroTerminatedString(new ByteArrayInputStream(new byte[] { 'a', 'b', 0, 'c' }), 10));
		assertEquals(20, Util.getRandom(20).length);
		// Only the text after the last dot is returned.
		assertEquals("pdf", IOUtil.getFileExtension("report.v2.pdf"));
	}

	@Test
	void ipAddresses() {
		// 192*2^24 + 168*2^16 + 1*2^8 + 1 = 3232235777. This is above the int range, hence long.
		assertEquals(3232235777L, NetUtil.ipString2Long("192.168.1.1"));
		assertEquals("192.168.1.1", NetUtil.ipLong2String(3232235777L));
		assertTrue(NetUtil.isValidIPv4("255.0.0.1"));
		// 256 is out of the octet range, and 1.2.3 has only three parts.
		assertFalse(NetUtil.isValidIPv4("256.0.0.1"));
		assertFalse(NetUtil.isValidIPv4("1.2.3"));
	}

	@Test
	void packageHelperListsTopLevelClasses(@TempDir Path tmp) throws Exception {
		// PlainPasswordHasher sits in the same package as Hasher.
		final List<Class> classes = PackageHelper.getPackageClasses(Hasher.class);
		assertTrue(classes.contains(PlainPasswordHasher.class));
		assertTrue(classes.stream().allMatch(c -> c.getPackage().equals(Hasher.class.getPackage())));

		// A class directory whose path has a space.
		final Path dir = Files.createDirectories(tmp.resolve("with space/org/evdevia/util/thread"));
		// Copies three compiled classes of one package into a directory whose URL encodes the
		// space as %20.
		for (String name : new String[] { "ThreadStopper", "ThreadTimer", "TimedThread" })
			try (InputStream in = ThreadTimer.class.getResourceAsStream(name + ".class")) {
				Files.copy(in, dir.resolve(name + ".class"));
			}
		// A null parent keeps the loader from delegating to the application class path, so the
		// classes come from the copied directory.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { tmp.resolve("with space").toUri().toURL() }, null)) {
			// Exactly the three copied classes are found.
			assertEquals(3, PackageHelper.getPackageClasses(loader.loadClass(ThreadTimer.class.getName())).size());
		}
	}

	@Test
	void mappedMapViews() {
		final Map<Integer, String> m = new HashMap<>(Map.of(1, "a", 2, "b"));
		// Values are upper-cased on the way out, and keys are mapped both ways: get("1") looks up
		// 1, finds "a" and returns "A".
		final MappedMap<Integer, String, String, String> v = MappedMap.newInstance(m, String::toUpperCase,
				String::valueOf, k -> Integer.valueOf((String) k));
		assertEquals("A", v.get("1"));
		assertTrue(v.keySet().contains("2"));
		assertTrue(v.values().contains("B"));
		assertTrue(v.entrySet().contains(Map.entry("2", "B")));
		// The view follows later changes to the backing map.
		m.put(3, "c");
		assertEquals(3, v.keySet().size());
		assertTrue(v.containsValue("C"));
		assertThrows(UnsupportedOperationException.class, () -> v.put("4", "D"));
	}

	/**
	 * Records the key and factory that the recycler injects.
	 */
	public static class Pooled implements Recyclable<String> {
		String key;
		ObjectFactory<String> factory;

		@Override
		public void setObjectFactory(ObjectFactory<String> objectFactory) {
			this.factory = objectFactory;
		}

		@Override
		public void setKey(String key) {
			this.key = key;
		}
	}

	@Test
	void reflectionRecyclerPools() {
		final ReflectionRecycler r = new ReflectionRecycler();
		r.registerClass("p", Pooled.class);
		// The first get creates an instance and injects the key and the recycler itself as the
		// factory.
		final Pooled first = (Pooled) r.get("p");
		assertEquals("p", first.key);
		assertSame(r, first.factory);
		// After pushBack the pooled instance is handed out once more. The next get finds the pool
		// empty and creates a new one.
		r.pushBack("p", first);
		assertSame(first, r.get("p"));
		assertNotSame(first, r.get("p"));
		// A null key yields null, and an unregistered key throws.
		assertNull(r.get(null));
		assertThrows(RuntimeException.class, () -> r.get("unknown"));
	}

	static class Worker extends Thread implements TimedThread {
		ThreadTimer timer;
		final AtomicInteger wakeups = new AtomicInteger();

		@Override
		public void setThreadTimer(ThreadTimer timer) {
			this.timer = timer;
		}

		@Override
		public void run() {
			try {
				// The flag is checked before each wait, so a stop requested between waits ends the
				// loop.
				while (!timer.isToBeFinished()) {
					timer.waitToBeFinished();
					wakeups.incrementAndGet();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	@Test
	void threadTimerStartsWakesAndStops() throws InterruptedException {
		final Worker w = new Worker();
		final ThreadTimer t = new ThreadTimer(w);
		// A daemon timer does not keep the JVM alive. The task runs at once and then every 20 ms.
		final Timer timer = new Timer(true);
		timer.schedule(t, 0, 20);
		final long deadline = System.currentTimeMillis() + 5000;
		// Polls for up to 5 s until two wakeups are seen, so the test does not hang on exact
		// timing.
		while (w.wakeups.get() < 2 && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		timer.cancel();
		assertTrue(w.wakeups.get() >= 2);
		// The stop makes isToBeFinished true, and the worker's loop then ends.
		t.requestStop();
		w.join(5000);
		assertFalse(w.isAlive());
		// A stop requested before the wait ends it at once.
		assertTimeoutPreemptively(Duration.ofSeconds(5), t::waitToBeFinished);
	}
}
