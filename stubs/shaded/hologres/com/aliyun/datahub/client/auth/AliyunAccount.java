package shaded.hologres.com.aliyun.datahub.client.auth;

/**
 * Stand-in for the datahub client's account: an access id and key, here the database user and password.
 */
public class AliyunAccount {
	private final String accessId;
	private final String accessKey;

	public AliyunAccount(String accessId, String accessKey) {
		this.accessId = accessId;
		this.accessKey = accessKey;
	}

	public String getAccessId() {
		return accessId;
	}

	public String getAccessKey() {
		return accessKey;
	}
}
