/*
 * Holds an access id, key and optional security token, and builds a single client of type T on
 * first request. A subclass supplies the plain and STS factories and the close step.
 */
package com.alibaba.ververica.connectors.common.sts;

/**
 * Produces a client once, from an access id and key, and a security token when one is given.
 *
 * @param <T> client type.
 */
public abstract class AbstractClientProvider<T> {
	private final String accessId;
	private final String accessKey;
	private final String securityToken;
	private T client;

	protected AbstractClientProvider(String accessId, String accessKey, String securityToken) {
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.securityToken = securityToken;
	}

	protected abstract T produceNormalClient(String accessId, String accessKey);

	protected abstract T produceStsClient(String accessId, String accessKey, String securityToken);

	protected abstract void closeClient();

	public synchronized T getClient() {
		// Synchronized, so concurrent first calls build only one client. A null token selects the
		// plain client, and any non-null token selects the STS client.
		if (client == null) {
			client = securityToken == null
					? produceNormalClient(accessId, accessKey)
					: produceStsClient(accessId, accessKey, securityToken);
		}
		return client;
	}
}
