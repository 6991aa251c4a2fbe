package shaded.hologres.com.aliyun.datahub.clientlibrary.common;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;

/**
 * Stand-in for the datahub client library's source of clients.
 */
public interface ClientProvider {
	DatahubClient getClient();

	void setUserAgent(String userAgent);
}
