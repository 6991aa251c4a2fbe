/*
 * Turns a SinkRecord's row into a list of Hologres cells, one per column. Columns are named either
 * by the record's registered schema version or by the table schema. Types always come from the
 * table schema by column name, so a schema version may only use columns that the table schema has.
 * With useRecordSchema set, open must run before convertFrom, since open obtains the SchemaClient.
 * Only this direction of conversion is supported.
 */
package com.alibaba.ververica.connectors.hologres.api.table;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.rpc.HologresRpcRecordWriter;

import java.util.Arrays;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.evolution.SchemaClient;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;

/**
 * Converts {@link SinkRecord}s to hologres cells. Each column takes its type from the table schema.
 *
 * @param <T> record type.
 */
public class HologresSinkRecordConverter<T extends SinkRecord> implements HologresRecordConverter<T, List<Cell>> {
	private final List<String> fieldNames;
	private final LogicalType[] fieldTypes;
	/**
	 * True: a record holds the columns of its own schema version, in their order. False: it holds
	 * the columns of the table schema.
	 */
	private final boolean useRecordSchema;
	private final RowDataWriter<List<Cell>> writer = new HologresRpcRecordWriter();
	/**
	 * Transient, so it is null after deserialization until open sets it again.
	 */
	private transient SchemaClient schemaClient;

	public HologresSinkRecordConverter(HologresConnectionParam param, boolean useRecordSchema, TableSchema tableSchema) {
		this.fieldNames = Arrays.asList(tableSchema.getFieldNames());
		this.fieldTypes = Arrays.stream(tableSchema.getFieldDataTypes())
				.map(DataType::getLogicalType).toArray(LogicalType[]::new);
		this.useRecordSchema = useRecordSchema;
	}

	@Override
	public void open(RuntimeContext runtimeContext) {
		schemaClient = SchemaClient.of(runtimeContext);
	}

	@Override
	public List<Cell> convertFrom(T record) {
		// Example: a record of schema 1 with columns [name, id] and row ("a", 7) writes cell 0 as
		// STRING "a" and cell 1 as INT 7. Each value is read from the row at its position in the
		// version's column list.
		List<String> columns = useRecordSchema
				? schemaClient.getSchemaSpec(record.getTablePath(), record.getSchemaId()).getColumnNames()
				: fieldNames;
		List<Cell> cells = writer.newRecord(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			// A column missing from the table schema gives index -1 and an
			// ArrayIndexOutOfBoundsException.
			LogicalType type = fieldTypes[fieldNames.indexOf(columns.get(i))];
			// A timestamp goes to a timestamptz cell only when its Flink type is
			// TIMESTAMP_WITH_LOCAL_TIME_ZONE. Unlike HologresRowDataConverter, this does not
			// consult the Hologres column type.
			writer.write(cells, i, RowData.createFieldGetter(type, i).getFieldOrNull(record.getRow()), type,
					type.getTypeRoot() == LogicalTypeRoot.TIMESTAMP_WITH_LOCAL_TIME_ZONE);
		}
		return cells;
	}

	@Override
	public T convertTo(List<Cell> record) {
		throw new UnsupportedOperationException("Converting hologres cells to a SinkRecord is unsupported.");
	}

	@Override
	public List<Cell> convertToPrimaryKey(T record) {
		throw new UnsupportedOperationException("Converting a SinkRecord to its key is unsupported.");
	}
}
