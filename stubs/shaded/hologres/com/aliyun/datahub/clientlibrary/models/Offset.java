package shaded.hologres.com.aliyun.datahub.clientlibrary.models;

/**
 * Stand-in for the datahub client library's offset: a sequence (LSN) to start at, or, when the
 * sequence is negative, a time in milliseconds to start at.
 */
public class Offset {
	private final long sequence;
	private final long timestamp;

	public Offset(long sequence, long timestamp) {
		this.sequence = sequence;
		this.timestamp = timestamp;
	}

	public long getSequence() {
		return sequence;
	}

	public long getTimestamp() {
		return timestamp;
	}

	@Override
	public String toString() {
		return "Offset{sequence=" + sequence + ", timestamp=" + timestamp + '}';
	}
}
