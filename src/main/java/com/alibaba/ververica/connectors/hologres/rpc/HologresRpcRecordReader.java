/*
 * Reads single field values out of a list of Hologres RPC cells for the row converter, one method
 * per Flink type, each taking the cell at the given index. Scalars come straight from the matching
 * typed getter, and strings, timestamps and decimals are wrapped into Flink data types. Arrays are
 * copied element by element into Java arrays wrapped in GenericArrayData.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.ververica.connectors.hologres.api.table.RowDataReader;

import java.sql.Timestamp;
import java.util.List;

import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericArrayData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.data.binary.BinaryStringData;

/**
 * Reader that reads field values from hologres cells.
 */
public class HologresRpcRecordReader implements RowDataReader<List<Cell>> {
	@Override
	public void checkHologresTypeSupported(int hologresType, String typeName) {
		/* do nothing */
	}

	@Override
	public Boolean readBoolean(List<Cell> record, int index) {
		return record.get(index).getBoolean();
	}

	@Override
	public Byte readByte(List<Cell> record, int index) {
		// Byte uses the 8-bit getter; short and int below use the 16- and 32-bit getters.
		return record.get(index).getInt8();
	}

	@Override
	public Short readShort(List<Cell> record, int index) {
		return record.get(index).getInt16();
	}

	@Override
	public Integer readInt(List<Cell> record, int index) {
		return record.get(index).getInt32();
	}

	@Override
	public Float readFloat(List<Cell> record, int index) {
		return record.get(index).getFloat();
	}

	@Override
	public Double readDouble(List<Cell> record, int index) {
		return record.get(index).getDouble();
	}

	@Override
	public StringData readString(List<Cell> record, int index) {
		// A null string from the cell stays null, since BinaryStringData.fromString returns null
		// for null input.
		return BinaryStringData.fromString(record.get(index).getString());
	}

	@Override
	public Integer readDate(List<Cell> record, int index) {
		// Returns the cell's 32-bit value as is, with no conversion to or from any date type.
		return record.get(index).getInt32();
	}

	@Override
	public Long readLong(List<Cell> record, int index) {
		return record.get(index).getInt64();
	}

	@Override
	public Integer readTime(List<Cell> record, int index) {
		// Always throws, so a TIME column cannot be read through this reader.
		throw new UnsupportedOperationException("The RpcRecordReader doesn't support to read TiME.");
	}

	/**
	 * Read timestamp type from a record.
	 */
	@Override
	public TimestampData readTimestamptz(List<Cell> record, int index) {
		// The cell value goes to java.sql.Timestamp as epoch milliseconds unchanged; a null cell
		// gives null.
		return record.get(index).getTimestamp() == null ? null : TimestampData.fromTimestamp(
				new Timestamp(record.get(index).getTimestamp()));
	}

	@Override
	public TimestampData readTimestamp(List<Cell> record, int index) {
		// Unlike readTimestamptz, the cell value is divided by 1000 before use as epoch
		// milliseconds: 5,000,000 becomes 5,000 ms, and integer division drops the remainder, so
		// 1,999 becomes 1 ms.
		return record.get(index).getTimestamp() == null ? null : TimestampData.fromEpochMillis(
				record.get(index).getTimestamp() / 1000);
	}

	@Override
	public Object readObject(List<Cell> record, int index) {
		return null;
	}

	@Override
	public byte[] readBinary(List<Cell> record, int index) {
		return new byte[0];
	}

	/**
	 * Read decimal type from a record.
	 */
	@Override
	public DecimalData readDecimal(List<Cell> record, int index, int decimalPrecision, int decimalScale) {
		// A null decimal stays null; DecimalData.fromBigDecimal also returns null when the value
		// does not fit the requested precision.
		if (record.get(index).getDecimal() == null) {
			return null;
		}
		return DecimalData.fromBigDecimal(record.get(index).getDecimal(), decimalPrecision, decimalScale);
	}

	@Override
	public GenericArrayData readIntArray(List<Cell> record, int index){
		// A null array cell gives null, while an empty array gives an empty GenericArrayData.
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		// Elements are copied into a primitive int array with the 32-bit getter.
		int[] arrIntObject = new int[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			arrIntObject[i] = arrCell.get(i).getInt32();
		}
		return new GenericArrayData(arrIntObject);
	}

	@Override
	public GenericArrayData readLongArray(List<Cell> record, int index){
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		long[] arrLongObject = new long[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			// Same copy scheme as readIntArray, with the 64-bit getter and a long array.
			arrLongObject[i] = arrCell.get(i).getInt64();
		}
		return new GenericArrayData(arrLongObject);
	}

	@Override
	public GenericArrayData readFloatArray(List<Cell> record, int index){
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		float[] arrFloatObject = new float[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			// Floats follow the same scheme with the float getter.
			arrFloatObject[i] = arrCell.get(i).getFloat();
		}
		return new GenericArrayData(arrFloatObject);
	}

	@Override
	public GenericArrayData readDoubleArray(List<Cell> record, int index){
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		double[] arrDoubleObject = new double[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			// Doubles follow the same scheme with the double getter.
			arrDoubleObject[i] = arrCell.get(i).getDouble();
		}
		return new GenericArrayData(arrDoubleObject);
	}

	@Override
	public GenericArrayData readBooleanArray(List<Cell> record, int index){
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		boolean[] arrBoolObject = new boolean[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			// Booleans follow the same scheme into a boolean array.
			arrBoolObject[i] = arrCell.get(i).getBoolean();
		}
		return new GenericArrayData(arrBoolObject);
	}

	@Override
	public GenericArrayData readStringArray(List<Cell> record, int index){
		List<Cell> arrCell = record.get(index).getArray();
		if (arrCell == null) {
			return null;
		}
		// Strings go into a StringData object array rather than a primitive one, and a null
		// element string gives a null entry.
		StringData[] arrStringObject = new StringData[arrCell.size()];
		for(int i = 0; i < arrCell.size(); i++){
			// Elements use StringData.fromString, as readString does.
			arrStringObject[i] = StringData.fromString(arrCell.get(i).getString());
		}
		return new GenericArrayData(arrStringObject);
	}

}
