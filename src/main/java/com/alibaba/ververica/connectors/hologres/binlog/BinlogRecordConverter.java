/*
 * Turns binlog tuples read from a Hologres binlog topic into Flink RowData rows. The constructor
 * checks the schema once: each Flink column must have a supported serializer type, and it must
 * exist by name in the topic's record schema. From this it builds one RecordEntryGetter per
 * column. convertTo then runs those getters in order to fill a GenericRowData. In cdc mode it also
 * sets the row kind from the event type column. Converting in the other direction, from RowData,
 * is not supported and throws.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import com.alibaba.ververica.connectors.common.util.ByteSerializer;
import com.alibaba.ververica.connectors.common.util.StringSerializer;
import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.hologres.com.aliyun.datahub.client.model.GetTopicResult;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;

import static com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil.BINLOG_EVENT_AFTER_UPDATE_VALUE;
import static com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil.BINLOG_EVENT_BEFORE_UPDATE_VALUE;
import static com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil.BINLOG_EVENT_DELETE_VALUE;
import static com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil.BINLOG_EVENT_INSERT_VALUE;
import static com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil.BINLOG_EVENT_TYPE_COLUMN_NAME;

/**
 * Converter for converting holo binlog {@link TupleRecordData} to {@link RowData}.
 */
public class BinlogRecordConverter implements HologresRecordConverter<RowData, TupleRecordData> {
	private static final Logger LOG = LoggerFactory.getLogger(BinlogRecordConverter.class);

	private final String[] blinkTableFields;
	private final int totalColumnSize;
	private final int eventTypeColumnIndex;
	private final boolean cdcMode;

	private ByteSerializer.ValueType[] fieldTypes;
	private RecordEntryGetter[] recordEntryGetters;

	public BinlogRecordConverter(String tableName, TableSchema tableSchema, GetTopicResult topic, boolean cdcMode) {
		blinkTableFields = tableSchema.getFieldNames();
		// The event type column is looked up once here, and setRowKind reuses the index for every
		// record. The assert is only checked when the JVM runs with assertions enabled.
		eventTypeColumnIndex = topic.getRecordSchema().getFieldIndex(BINLOG_EVENT_TYPE_COLUMN_NAME);
		this.cdcMode = cdcMode;
		assert eventTypeColumnIndex >= 0;

		this.totalColumnSize = tableSchema.getFieldNames().length;
		this.fieldTypes = new ByteSerializer.ValueType[totalColumnSize];
		// Maps each Flink field's type class to a ByteSerializer value type. The first unsupported
		// type stops construction with a ValidationException that names the field's data type.
		for (int i = 0; i < totalColumnSize; i++) {
			ByteSerializer.ValueType type = ByteSerializer
				.getTypeIndex(tableSchema.getFieldTypes()[i].getTypeClass());
			if (type == ByteSerializer.ValueType.Unsupported) {
				throw new ValidationException(String.format("binlog source table does not support the data type %s", tableSchema.getFieldDataTypes()[i]));
			}
			fieldTypes[i] = type;
		}

		recordEntryGetters = new RecordEntryGetter[totalColumnSize];
		// Columns are matched by name, not position. For example, Flink column 0 "id" may read
		// from index 3 of the topic schema. A negative index is treated as a missing column and
		// aborts construction.
		for (int blinkIdx = 0; blinkIdx < totalColumnSize; blinkIdx++) {
			String columnName = blinkTableFields[blinkIdx];
			int holoIndex = topic.getRecordSchema().getFieldIndex(columnName);
			if (holoIndex < 0) {
				throw new RuntimeException(String.format("column %s is not found in schema of hologres source table %s.", columnName, tableName));
			}
			recordEntryGetters[blinkIdx] = new RecordEntryGetter(holoIndex, fieldTypes[blinkIdx], tableSchema.getFieldDataTypes()[blinkIdx]);
		}
	}

	@Override
	public void open(RuntimeContext runtimeContext) {}

	@Override
	public TupleRecordData convertFrom(RowData record) {
		throw new UnsupportedOperationException(String.format("Converting Hologres Record from RowData %s is unsupported now.", record));
	}

	@Override
	public RowData convertTo(TupleRecordData recordData) {
		// The row arity equals the Flink field count, and getter idx writes only position idx, so
		// every field is set, or set to null, before the row is returned.
		GenericRowData resultRow = new GenericRowData(blinkTableFields.length);
		for (int idx = 0; idx < blinkTableFields.length; idx++) {
			recordEntryGetters[idx].apply(recordData, resultRow, idx);
		}
		// When cdcMode is off, the row keeps the default kind of a new GenericRowData, which is
		// INSERT, whatever the event type says.
		if (cdcMode) {
			setRowKind(recordData, resultRow);
		}
		return resultRow;
	}

	@Override
	public TupleRecordData convertToPrimaryKey(RowData record) {
		throw new UnsupportedOperationException(String.format("Converting Hologres Record from RowData %s is unsupported now.", record));
	}

	/**
	 * Holds the source index into the tuple together with the value type and data type used to
	 * decode that one field. It is Serializable so it can travel with the converter.
	 */
	private static class RecordEntryGetter implements Serializable {
		private int holoIndex;
		private ByteSerializer.ValueType type;
		private DataType dataType;

		public RecordEntryGetter(int holoIndex, ByteSerializer.ValueType type, DataType dataType) {
			this.holoIndex = holoIndex;
			this.type = type;
			this.dataType = dataType;
		}

		/**
		 * A null source field gives a null column. Timestamp and date fields are treated as
		 * microsecond longs and divided by 1000 to get epoch milliseconds. Every other type is
		 * decoded from its string form.
		 */
		public void apply(TupleRecordData recordData, GenericRowData row, int index) {
			Object field = recordData.getField(holoIndex);
			if (field == null) {
				row.setField(index, null);
				return;
			}
			/**
			 * Datahub 源端的timestamp精度是到微秒，root的精度是到毫秒，因此这里要处理下精度，实际依赖的客户端是shaded之后的
			 */
			if (type.equals(ByteSerializer.ValueType.V_Timestamp) || type.equals(ByteSerializer.ValueType.V_LocalDateTime)) {
				try {
					// Integer division drops the sub-millisecond digits. For example,
					// "1600000000123456" becomes 1600000000123 ms. Text that is not a number falls
					// back to Timestamp.valueOf, which throws IllegalArgumentException if the text
					// is not in its JDBC timestamp format.
					long milliSeconds = Long.parseLong(String.valueOf(field)) / 1000;
					row.setField(index,
							StringSerializer.timestampConverter.toInternal(
									new Timestamp(milliSeconds)));
				} catch (NumberFormatException e) {
					row.setField(index, StringSerializer.timestampConverter.toInternal(
							Timestamp.valueOf(String.valueOf(field))));
				}
			} else if (type.equals(ByteSerializer.ValueType.V_Date) || type.equals(ByteSerializer.ValueType.V_LocalDate)) {
				// holo date类型的binlog在datahub里转化为了timestamp精度的long值（单位：microsecond），这里要转化为date类型原始的long值（单位：millisecond）
				row.setField(index, DataFormatConverters.DateConverter.INSTANCE.toInternal(new Date((Long) field / 1000)));
			} else {
				// Every type other than timestamp and date goes through String.valueOf, then
				// StringSerializer.deserialize with both the value type and the Flink data type.
				row.setField(index,
						StringSerializer.deserialize(String.valueOf(field), type, dataType, false));
			}
		}
	}

	private void setRowKind(TupleRecordData recordData, GenericRowData resultRow) {
		// The event type field must be a Long. A null value throws NullPointerException when it is
		// unboxed. Any code not listed below fails the whole conversion with a RuntimeException.
		Long eventType = (Long) recordData.getField(eventTypeColumnIndex);
		switch (eventType.intValue()) {
			case BINLOG_EVENT_DELETE_VALUE:
				resultRow.setRowKind(RowKind.DELETE);
				break;
			case BINLOG_EVENT_INSERT_VALUE:
				resultRow.setRowKind(RowKind.INSERT);
				break;
			case BINLOG_EVENT_AFTER_UPDATE_VALUE:
				resultRow.setRowKind(RowKind.UPDATE_AFTER);
				break;
			case BINLOG_EVENT_BEFORE_UPDATE_VALUE:
				resultRow.setRowKind(RowKind.UPDATE_BEFORE);
				break;
			default:
				throw new RuntimeException("Could not recognize binlog type :" + eventType);
		}
	}
}
