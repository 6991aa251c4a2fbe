/*
 * Static helpers shared by the RPC reader and writer: one builds the RPC client configuration from
 * the connection settings and the running subtask, the other strips double quotes from a table
 * name.
 */
package com.alibaba.ververica.connectors.hologres.utils;

import com.alibaba.blink.store.core.configuration.Configuration;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;

import org.apache.flink.api.common.functions.RuntimeContext;

/**
 * Helpers shared by the Hologres RPC reader and writer.
 */
public final class HologresUtils {
	private HologresUtils() {}

	/**
	 * The RPC client settings: the instance, the account, and a client name telling the subtask.
	 */
	public static Configuration getConf(RuntimeContext runtimeContext, HologresConnectionParam param) {
		JDBCOptions options = param.getJdbcOptions();
		Configuration conf = new Configuration();
		conf.set("endpoint", options.getEndpoint());
		conf.set("username", options.getUsername());
		conf.set("password", options.getPassword());
		// getTaskNameWithSubtasks includes the subtask index and parallelism, so each parallel
		// instance gets its own client name.
		conf.set("client.name", runtimeContext.getTaskNameWithSubtasks());
		return conf;
	}

	/**
	 * "public"."orders" becomes public.orders.
	 */
	public static String removeQuotes(String name) {
		// Every double quote is removed, including one that is part of a quoted name itself.
		return name.replace("\"", "");
	}
}
