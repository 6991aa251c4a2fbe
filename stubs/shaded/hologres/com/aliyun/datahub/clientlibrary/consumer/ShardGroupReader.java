package shaded.hologres.com.aliyun.datahub.clientlibrary.consumer;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.models.Offset;

/**
 * Stand-in for the datahub client library's reader of a group of shards of one topic. It keeps
 * where each shard goes on from and reads through the client that the config's provider gives.
 */
public class ShardGroupReader {
	private final String projectName;
	private final String topicName;
	private final ConsumerConfig config;
	private final Map<String, Offset> positions = new LinkedHashMap<>();
	private final Deque<RecordEntry> buffer = new ArrayDeque<>();

	public ShardGroupReader(String projectName, String topicName, ConsumerConfig config) {
		this.projectName = projectName;
		this.topicName = topicName;
		this.config = config;
	}

	public synchronized void createShardReader(Map<String, Offset> offsets) {
		positions.putAll(offsets);
	}

	/**
	 * @return the next record of any shard, or null when no shard has one.
	 */
	public synchronized RecordEntry read() {
		if (buffer.isEmpty()) {
			for (Map.Entry<String, Offset> position : positions.entrySet()) {
				for (RecordEntry record : config.getClientProvider().getClient().getRecords(
						projectName, topicName, position.getKey(), position.getValue(), config.getFetchSize())) {
					buffer.add(record);
					position.setValue(new Offset(record.getSequence() + 1, -1L));
				}
			}
		}
		return buffer.poll();
	}

	public synchronized void close() {
		positions.clear();
		buffer.clear();
	}
}
