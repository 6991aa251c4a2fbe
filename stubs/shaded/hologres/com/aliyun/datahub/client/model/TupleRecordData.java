package shaded.hologres.com.aliyun.datahub.client.model;

/**
 * Stand-in for the datahub client's tuple record: the values of the record schema's fields.
 */
public class TupleRecordData {
	private final Object[] values;

	public TupleRecordData(Object[] values) {
		this.values = values;
	}

	public Object getField(int index) {
		return values[index];
	}
}
