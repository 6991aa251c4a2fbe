package com.alibaba.blink.store.core.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Hologres RPC client's settings: plain keys and values.
 */
public class Configuration {
	private final Map<String, String> values = new HashMap<>();

	public void set(String key, String value) {
		values.put(key, value);
	}

	public String get(String key) {
		return values.get(key);
	}
}
