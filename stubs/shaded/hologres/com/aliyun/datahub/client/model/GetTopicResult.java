package shaded.hologres.com.aliyun.datahub.client.model;

/**
 * Stand-in for the datahub client's topic description.
 */
public class GetTopicResult {
	private final RecordSchema recordSchema;

	public GetTopicResult(RecordSchema recordSchema) {
		this.recordSchema = recordSchema;
	}

	public RecordSchema getRecordSchema() {
		return recordSchema;
	}
}
