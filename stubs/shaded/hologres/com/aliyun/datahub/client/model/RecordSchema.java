package shaded.hologres.com.aliyun.datahub.client.model;

import java.util.List;

/**
 * Stand-in for the datahub client's record schema: the field names of a topic, in order.
 */
public class RecordSchema {
	private final List<String> fieldNames;

	public RecordSchema(List<String> fieldNames) {
		this.fieldNames = fieldNames;
	}

	/**
	 * @return the position of the field, or -1 when the topic has no such field.
	 */
	public int getFieldIndex(String fieldName) {
		return fieldNames.indexOf(fieldName);
	}
}
