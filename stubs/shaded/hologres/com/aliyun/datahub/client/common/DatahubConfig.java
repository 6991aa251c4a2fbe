package shaded.hologres.com.aliyun.datahub.client.common;

import shaded.hologres.com.aliyun.datahub.client.auth.AliyunAccount;

/**
 * Stand-in for the datahub client's settings: the endpoint (host:port of the PostgreSQL server
 * that plays the instance) and the account. The protobuf switch has no effect here.
 */
public class DatahubConfig {
	private final String endpoint;
	private final AliyunAccount account;

	public DatahubConfig(String endpoint, AliyunAccount account, boolean enablePb) {
		this.endpoint = endpoint;
		this.account = account;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public AliyunAccount getAccount() {
		return account;
	}
}
