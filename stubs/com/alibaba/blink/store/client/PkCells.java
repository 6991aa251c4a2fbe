package com.alibaba.blink.store.client;

import java.util.Map;

/**
 * Stand-in for the Hologres RPC client's key of a lookup: a cell for each key column.
 */
public class PkCells {
	private final Map<String, Cell> cells;

	PkCells(Map<String, Cell> cells) {
		this.cells = cells;
	}

	public Map<String, Cell> getCells() {
		return cells;
	}
}
