package com.alibaba.blink.store.core.rpc;

/**
 * Stand-in for the Hologres RPC client's error, with its error code. Code 112: the table id is
 * no longer valid, the table was recreated.
 */
public class RpcException extends Exception {
	public static final int TABLE_ID_INVALID = 112;
	/** Any other failure of the SQL behind a call. */
	public static final int SQL_ERROR = 1;

	private final int errorCode;

	public RpcException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
