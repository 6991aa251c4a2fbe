/*
 * Writes records of type T to one Hologres table over the RPC client. open builds the client, the
 * write options and a request packager for the schema's columns. writeAddRecord converts each
 * record to cells and adds it to the packager, flush sends what is packed, and close flushes once
 * more before closing the client. The connection objects are transient and built only in open, so
 * open must run after the writer is deserialized and before any write.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.blink.store.client.BlinkStore;
import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.WriteOptions;
import com.alibaba.blink.store.client.WriteRequestPackager;
import com.alibaba.blink.store.core.rpc.RpcException;
import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.HologresUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;

/**
 * Hologres writer through Hologres RPC. Records are packed and upserted when flushed.
 */
public class HologresRpcWriter<T> implements Serializable {
	protected final HologresConnectionParam param;
	private final String[] fieldNames;
	private final HologresRecordConverter<T, List<Cell>> recordConverter;

	/**
	 * All three stay null until open runs; close checks blinkStore to tell whether open got that
	 * far.
	 */
	protected transient BlinkStore blinkStore;
	protected transient WriteOptions options;
	protected transient WriteRequestPackager writeRequestPackager;

	public HologresRpcWriter(
			HologresConnectionParam param,
			TableSchema tableSchema,
			HologresRecordConverter<T, List<Cell>> recordConverter) {
		this.param = param;
		this.fieldNames = tableSchema.getFieldNames();
		this.recordConverter = recordConverter;
	}

	/**
	 * Until told otherwise, records are packed with the columns of the table schema.
	 */
	public void open(RuntimeContext runtimeContext) throws IOException {
		recordConverter.open(runtimeContext);
		try {
			// Client settings come from HologresUtils.getConf, which names the client after the
			// running subtask.
			blinkStore = BlinkStore.get(HologresUtils.getConf(runtimeContext, param), param.getDatabase());
			options = new WriteOptions();
			// Quotes are stripped from the configured table name before the lookup, and the
			// packager is built for the column names of the schema given to the constructor, in
			// that order.
			writeRequestPackager = blinkStore.getTable(HologresUtils.removeQuotes(param.getTable()))
					.createWriteRequestPackager(Arrays.asList(fieldNames), options);
		} catch (RpcException e) {
			throw new IOException("Cannot create connection to Hologres, endpoint: " + param.getEndpoint()
					+ ", database: " + param.getDatabase() + ", tableName: " + param.getTable(), e);
		}
	}

	/**
	 * @return the number of records packed and not yet flushed.
	 */
	public long writeAddRecord(T record) throws IOException {
		// The converted cells go to a packager built for fieldNames, so they must follow that
		// column order.
		return writeRequestPackager.add(recordConverter.convertFrom(record));
	}

	public void flush() throws IOException {
		try {
			writeRequestPackager.flush();
		} catch (RpcException e) {
			// RpcException is wrapped in an IOException naming the table, so callers handle a
			// single exception type.
			throw new IOException("Cannot write to Hologres table " + param.getTable(), e);
		}
	}

	public void close() throws IOException {
		// If open never created the client there is nothing to flush or close.
		if (blinkStore != null) {
			flush();
			blinkStore.close();
		}
	}
}
