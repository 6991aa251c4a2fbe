package com.alibaba.blink.store.client;

import java.util.List;

/**
 * Stand-in for the Hologres RPC client's query options: the columns a lookup returns.
 */
public class QueryOptions {
	private final List<String> columns;

	public QueryOptions(List<String> columns) {
		this.columns = columns;
	}

	public List<String> getColumns() {
		return columns;
	}
}
