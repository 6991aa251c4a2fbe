/*
 * Supplies DataHub clients for the Hologres binlog endpoint. The JDBC options provide the
 * endpoint, and the username and password become the access id and key. Both the normal and the
 * STS client paths go through getDatahubClient, which builds a fresh client on each call.
 */
package com.alibaba.ververica.connectors.hologres.binlog;

import com.alibaba.ververica.connectors.common.sts.AbstractClientProvider;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import shaded.hologres.com.aliyun.datahub.client.DatahubClient;
import shaded.hologres.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.hologres.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.common.ClientProvider;

/**
 * Provides {@link DatahubClient}s for reading holo binlog.
 */
public class HolohubClientProvider extends AbstractClientProvider<DatahubClient> implements ClientProvider {
	private String endpoint;
	private boolean enablePb = false;
	private String userAgent = "";

	protected HolohubClientProvider(String endpoint, String accessId, String accessKey) {
		super(accessId, accessKey, null);
		this.endpoint = endpoint;
	}

	/**
	 * The username and password are passed as the access id and key of the account used by every
	 * client this provider builds.
	 */
	public static HolohubClientProvider newHolohubClientProvider(JDBCOptions jdbcOptions) {
		return new HolohubClientProvider(jdbcOptions.getHolohubEndpoint(), jdbcOptions.getUsername(),
				jdbcOptions.getPassword());
	}

	@Override
	protected DatahubClient produceNormalClient(String accessId, String accessKey) {
		return getDatahubClient(accessId, accessKey);
	}

	@Override
	protected DatahubClient produceStsClient(String accessId, String accessKey, String securityToken) {
		return getDatahubClient(accessId, accessKey);
	}

	@Override
	protected void closeClient() {
	}

	/**
	 * Each call creates a new account, config and client. Read and connect timeouts are both set
	 * to 120000, in the units HttpConfig uses. enablePb is passed as is and is never set to
	 * anything but false in this class.
	 */
	private DatahubClient getDatahubClient(String accessId, String accessKey) {
		AliyunAccount account = new AliyunAccount(accessId, accessKey);
		DatahubConfig conf = new DatahubConfig(endpoint, account, enablePb);
		HttpConfig httpConf = new HttpConfig();
		httpConf.setReadTimeout(120000);
		httpConf.setConnTimeout(120000);
		return DatahubClientBuilder.newBuilder()
				.setDatahubConfig(conf)
				.setHttpConfig(httpConf)
				.build();
	}

	@Override
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
}
