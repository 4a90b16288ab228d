package org.evdevia.util.osgi.it.bundle;

import java.util.function.Supplier;

/**
 * A bean of the test bundle whose properties come from a configuration; its text shows them.
 */
public class Target implements Supplier<String> {
	private int count;
	private String name;
	private String password;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String get() {
		return "count=" + count + ",name=" + name + ",password=" + password;
	}
}
