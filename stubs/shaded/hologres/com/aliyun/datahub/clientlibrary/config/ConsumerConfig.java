package shaded.hologres.com.aliyun.datahub.clientlibrary.config;

import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.common.ClientProvider;

/**
 * Stand-in for the datahub client library's consumer settings. Reading goes through the client
 * provider's client, fetchSize records a shard at a time; the other settings have no effect here.
 */
public class ConsumerConfig {
	private final HttpConfig httpConfig = new HttpConfig();
	private ClientProvider clientProvider;
	private int fetchSize;

	public ConsumerConfig(String endpoint, String accessId, String accessKey) {}

	public ConsumerConfig setClientProvider(ClientProvider clientProvider) {
		this.clientProvider = clientProvider;
		return this;
	}

	public ConsumerConfig setFetchSize(int fetchSize) {
		this.fetchSize = fetchSize;
		return this;
	}

	public ConsumerConfig setEnableBinary(boolean enableBinary) {
		return this;
	}

	public ConsumerConfig setAutoCommit(boolean autoCommit) {
		return this;
	}

	public ConsumerConfig setMaxShardReaderPoolSize(int maxShardReaderPoolSize) {
		return this;
	}

	public ConsumerConfig setMaxBufferSize(int maxBufferSize) {
		return this;
	}

	public ConsumerConfig setFetchLatestDelayMs(int fetchLatestDelayMs) {
		return this;
	}

	public HttpConfig getHttpConfig() {
		return httpConfig;
	}

	public ClientProvider getClientProvider() {
		return clientProvider;
	}

	public int getFetchSize() {
		return fetchSize;
	}
}
