package shaded.hologres.com.aliyun.datahub.client.model;

/**
 * Stand-in for the datahub client's record entry: one binlog record of a shard.
 */
public class RecordEntry {
	private final String shardId;
	private final long sequence;
	private final long systemTime;
	private final TupleRecordData recordData;

	public RecordEntry(String shardId, long sequence, long systemTime, TupleRecordData recordData) {
		this.shardId = shardId;
		this.sequence = sequence;
		this.systemTime = systemTime;
		this.recordData = recordData;
	}

	public String getShardId() {
		return shardId;
	}

	public long getSequence() {
		return sequence;
	}

	/**
	 * @return the time the record was written, in milliseconds.
	 */
	public long getSystemTime() {
		return systemTime;
	}

	public TupleRecordData getRecordData() {
		return recordData;
	}
}
