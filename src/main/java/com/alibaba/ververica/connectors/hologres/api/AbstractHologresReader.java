/*
 * Base of readers that fetch rows of one Hologres table by key, either synchronously or through
 * futures. It keeps the connection settings, the Flink field names and the key fields. open takes
 * the task's RuntimeContext and is paired with close.
 */
package com.alibaba.ververica.connectors.hologres.api;

import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;

/**
 * Looks up rows of a Hologres table by an index.
 *
 * @param <T> record type.
 */
public abstract class AbstractHologresReader<T> implements Serializable {
	protected final HologresConnectionParam param;
	protected final String[] fieldNames;
	/**
	 * The index fields, in the order that the key records hold them.
	 */
	protected final String[] primaryKeys;

	/**
	 * The index array is kept as given and is not checked against the schema's fields.
	 */
	public AbstractHologresReader(HologresConnectionParam param, TableSchema tableSchema, String[] index) {
		this.param = param;
		this.fieldNames = tableSchema.getFieldNames();
		this.primaryKeys = index;
	}

	public abstract void open(RuntimeContext runtimeContext) throws IOException;

	public abstract void close() throws IOException;

	/**
	 * Each lookup takes a key record whose fields follow primaryKeys. The example treats a null
	 * result from get as no matching row.
	 */
	public abstract CompletableFuture<T> asyncGet(T record) throws IOException;

	public abstract CompletableFuture<List<T>> asyncGetMany(T record);

	public abstract T get(T record) throws IOException;

	public abstract List<T> getMany(T record) throws IOException;
}
