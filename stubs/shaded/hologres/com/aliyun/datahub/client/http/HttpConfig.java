package shaded.hologres.com.aliyun.datahub.client.http;

/**
 * Stand-in for the datahub client's connection settings; the timeouts, in milliseconds, bound the
 * JDBC connect and read. Compression has no effect here.
 */
public class HttpConfig {
	private int readTimeout;
	private int connTimeout;

	public HttpConfig setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public HttpConfig setConnTimeout(int connTimeout) {
		this.connTimeout = connTimeout;
		return this;
	}

	public HttpConfig setCompressType(String compressType) {
		return this;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public int getConnTimeout() {
		return connTimeout;
	}
}
