package shaded.hologres.com.aliyun.datahub.exception;

/**
 * Stand-in for the datahub client's error: a failed call to the binlog service.
 */
public class DatahubClientException extends RuntimeException {
	public DatahubClientException(String message, Throwable cause) {
		super(message, cause);
	}
}
