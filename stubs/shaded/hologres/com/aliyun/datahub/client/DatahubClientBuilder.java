package shaded.hologres.com.aliyun.datahub.client;

import shaded.hologres.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.hologres.com.aliyun.datahub.client.http.HttpConfig;

/**
 * Stand-in for the datahub client's builder.
 */
public class DatahubClientBuilder {
	private DatahubConfig datahubConfig;
	private HttpConfig httpConfig = new HttpConfig();

	public static DatahubClientBuilder newBuilder() {
		return new DatahubClientBuilder();
	}

	public DatahubClientBuilder setDatahubConfig(DatahubConfig datahubConfig) {
		this.datahubConfig = datahubConfig;
		return this;
	}

	public DatahubClientBuilder setHttpConfig(HttpConfig httpConfig) {
		this.httpConfig = httpConfig;
		return this;
	}

	public DatahubClient build() {
		return new DatahubClient(datahubConfig, httpConfig);
	}
}
