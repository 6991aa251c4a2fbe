/*
 * Maps Flink RowData to and from a Hologres record type T by field position. Each value goes to a
 * RowDataWriter or RowDataReader method chosen by the field's Flink logical type. The constructor
 * checks every Flink field against the table's columns, notes which columns are timestamptz, and
 * resolves the index names to field positions. convertFrom and convertTo handle whole rows.
 * convertToPrimaryKey builds a key record from a RowData that holds only the index fields, in
 * index order.
 */
package com.alibaba.ververica.connectors.hologres.api.table;

import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;

import java.util.Arrays;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;

/**
 * Converts between {@link RowData} and Hologres records of type T, field by field, through a
 * {@link RowDataReader} and a {@link RowDataWriter}.
 *
 * @param <T> Hologres record type.
 */
public class HologresRowDataConverter<T> implements HologresRecordConverter<RowData, T> {
	private final LogicalType[] fieldTypes;
	/**
	 * Whether the Hologres column of each field is a timestamptz.
	 */
	private final boolean[] timestamptz;
	/**
	 * Position in the table of each index field.
	 */
	private final int[] keyFields;
	private final RowDataWriter<T> writer;
	private final RowDataReader<T> reader;

	public HologresRowDataConverter(
			String[] index,
			TableSchema tableSchema,
			HologresConnectionParam param,
			RowDataWriter<T> writer,
			RowDataReader<T> reader,
			HologresTableSchema hologresTableSchema) {
		String[] fieldNames = tableSchema.getFieldNames();
		this.fieldTypes = Arrays.stream(tableSchema.getFieldDataTypes())
				.map(DataType::getLogicalType).toArray(LogicalType[]::new);
		this.timestamptz = new boolean[fieldNames.length];
		// getColumnType throws for a field the table lacks, and the reader throws for a type it
		// cannot read, so an unusable schema fails at construction rather than at the first row.
		for (int i = 0; i < fieldNames.length; i++) {
			String typeName = hologresTableSchema.getColumnTypeName(fieldNames[i]);
			reader.checkHologresTypeSupported(hologresTableSchema.getColumnType(fieldNames[i]), typeName);
			timestamptz[i] = "timestamptz".equals(typeName);
		}
		// Example: with fields id, name, price, ts, day and index {name, id}, keyFields is [1, 0].
		// A name absent from the fields becomes -1, and convertToPrimaryKey then fails with an
		// out-of-bounds index.
		this.keyFields = Arrays.stream(index).mapToInt(Arrays.asList(fieldNames)::indexOf).toArray();
		this.writer = writer;
		this.reader = reader;
	}

	@Override
	public void open(RuntimeContext runtimeContext) {}

	@Override
	public T convertFrom(RowData record) {
		T result = writer.newRecord(fieldTypes.length);
		for (int i = 0; i < fieldTypes.length; i++) {
			write(result, i, record, i, i);
		}
		return result;
	}

	@Override
	public RowData convertTo(T record) {
		// A null record gives null, not an empty row.
		if (record == null) {
			return null;
		}
		GenericRowData row = new GenericRowData(fieldTypes.length);
		for (int i = 0; i < fieldTypes.length; i++) {
			row.setField(i, read(record, i));
		}
		return row;
	}

	/**
	 * The key record holds the index fields in the order of the index.
	 */
	@Override
	public T convertToPrimaryKey(RowData record) {
		T result = writer.newRecord(keyFields.length);
		for (int i = 0; i < keyFields.length; i++) {
			// Reads position i of the key RowData but uses the type and timestamptz flag of field
			// keyFields[i]. With keyFields [1, 0], position 0 is read as STRING and position 1 as
			// INT.
			write(result, i, record, i, keyFields[i]);
		}
		return result;
	}

	private void write(T result, int index, RowData record, int pos, int field) {
		LogicalType type = fieldTypes[field];
		// pos is where the value sits in the input RowData, and field selects its type and
		// timestamptz flag. The getter yields null for a null field, and the writer then writes a
		// null.
		writer.write(result, index, RowData.createFieldGetter(type, pos).getFieldOrNull(record), type, timestamptz[field]);
	}

	private Object read(T record, int i) {
		LogicalType type = fieldTypes[i];
		switch (type.getTypeRoot()) {
			case BOOLEAN:
				return reader.readBoolean(record, i);
			case TINYINT:
				return reader.readByte(record, i);
			case SMALLINT:
				return reader.readShort(record, i);
			case INTEGER:
				return reader.readInt(record, i);
			case BIGINT:
				return reader.readLong(record, i);
			case FLOAT:
				return reader.readFloat(record, i);
			case DOUBLE:
				return reader.readDouble(record, i);
			case CHAR:
			case VARCHAR:
				return reader.readString(record, i);
			case DATE:
				return reader.readDate(record, i);
			case TIME_WITHOUT_TIME_ZONE:
				return reader.readTime(record, i);
			case TIMESTAMP_WITHOUT_TIME_ZONE:
			case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
				// The Hologres column picks the read, not the Flink type: a timestamptz column
				// uses readTimestamptz even for a TIMESTAMP field.
				return timestamptz[i] ? reader.readTimestamptz(record, i) : reader.readTimestamp(record, i);
			case DECIMAL:
				DecimalType decimalType = (DecimalType) type;
				return reader.readDecimal(record, i, decimalType.getPrecision(), decimalType.getScale());
			case BINARY:
			case VARBINARY:
				return reader.readBinary(record, i);
			case ARRAY:
				return readArray(record, i, ((ArrayType) type).getElementType());
			default:
				// Types without a case here, such as TIMESTAMP_WITH_TIME_ZONE or MAP, are read as
				// plain objects.
				return reader.readObject(record, i);
		}
	}

	private Object readArray(T record, int i, LogicalType elementType) {
		// Arrays of the listed element types come back as GenericArrayData. Any other element type
		// falls back to readObject.
		switch (elementType.getTypeRoot()) {
			case INTEGER:
				return reader.readIntArray(record, i);
			case BIGINT:
				return reader.readLongArray(record, i);
			case FLOAT:
				return reader.readFloatArray(record, i);
			case DOUBLE:
				return reader.readDoubleArray(record, i);
			case BOOLEAN:
				return reader.readBooleanArray(record, i);
			case CHAR:
			case VARCHAR:
				return reader.readStringArray(record, i);
			default:
				return reader.readObject(record, i);
		}
	}
}
