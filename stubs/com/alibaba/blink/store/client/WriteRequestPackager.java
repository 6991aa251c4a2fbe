package com.alibaba.blink.store.client;

import com.alibaba.blink.store.core.rpc.RpcException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Hologres RPC client's write packager: packs rows of the given columns and
 * upserts them when flushed.
 */
public class WriteRequestPackager {
	private final Table table;
	private final List<String> columns;
	private final List<List<Cell>> rows = new ArrayList<>();

	WriteRequestPackager(Table table, List<String> columns) {
		this.table = table;
		this.columns = columns;
	}

	/**
	 * @return the number of rows packed.
	 */
	public int add(List<Cell> cells) {
		rows.add(cells);
		return rows.size();
	}

	public void flush() throws RpcException {
		if (!rows.isEmpty()) {
			table.upsert(columns, rows);
			rows.clear();
		}
	}
}
