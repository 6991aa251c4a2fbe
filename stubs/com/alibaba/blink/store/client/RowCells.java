package com.alibaba.blink.store.client;

import java.util.List;

/**
 * Stand-in for the Hologres RPC client's result of a lookup: the cells of the asked columns.
 */
public class RowCells {
	private final List<Cell> cells;

	RowCells(List<Cell> cells) {
		this.cells = cells;
	}

	public List<Cell> getCells() {
		return cells;
	}
}
