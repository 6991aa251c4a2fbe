/*
 * Two-way mapping between a Flink record and a Hologres record, plus extraction of the key fields.
 * It is opened with the task's context.
 */
package com.alibaba.ververica.connectors.hologres.api;

import java.io.Serializable;

import org.apache.flink.api.common.functions.RuntimeContext;

/**
 * Converts between Flink records and Hologres records.
 *
 * @param <T> Flink record type.
 * @param <R> Hologres record type.
 */
public interface HologresRecordConverter<T, R> extends Serializable {
	void open(RuntimeContext runtimeContext);

	/**
	 * convertFrom goes from Flink to Hologres, and convertTo goes the other way.
	 */
	R convertFrom(T record);

	T convertTo(R record);

	/**
	 * The key fields of a record, in the order of the index.
	 */
	R convertToPrimaryKey(T record);
}
