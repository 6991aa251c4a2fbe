/*
 * Writes SinkRecords to Hologres over RPC while following schema changes. Each record carries a
 * schema id. When a higher id arrives, the writer flushes what it has buffered, looks up that
 * schema's column names through the SchemaClient, and rebuilds the write request packager before
 * writing. open must run before any write, because it creates the SchemaClient.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.core.rpc.RpcException;
import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;
import com.alibaba.ververica.connectors.hologres.api.table.HologresSinkRecordConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.HologresUtils;

import java.io.IOException;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.evolution.SchemaClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hologres evolution writer through Hologres RPC.
 */
public class HologresEvolutionRpcWriter extends HologresRpcWriter<SinkRecord> {
	private static final Logger LOG = LoggerFactory.getLogger(HologresEvolutionRpcWriter.class);

	/**
	 * Highest schema id seen so far; starting at 0 means the first record with id 1 or more
	 * triggers a rebuild.
	 */
	private int maxSchemaId = 0;
	private SchemaClient schemaClient;

	public HologresEvolutionRpcWriter(
			HologresConnectionParam param,
			TableSchema tableSchema,
			HologresRecordConverter<SinkRecord, List<Cell>> recordConverter) {
		super(param, tableSchema, recordConverter);
	}

	public static HologresEvolutionRpcWriter createSinkRecordWriter(
			HologresConnectionParam param, TableSchema tableSchema) {
		return new HologresEvolutionRpcWriter(
				param,
				tableSchema,
				new HologresSinkRecordConverter<>(
						param,
						true,
						tableSchema
				)
		);
	}

	@Override
	public void open(RuntimeContext runtimeContext) throws IOException {
		super.open(runtimeContext);
		schemaClient = SchemaClient.of(runtimeContext);
	}

	@Override
	public long writeAddRecord(SinkRecord record) throws IOException {
		// Only a strictly higher id rebuilds. With ids 1, 1, 3, 2, the first 1 and the 3 each
		// flush and rebuild, while the second 1 and the late 2 go out with the current packager.
		// Flushing before the swap keeps buffered rows with the packager built for their own
		// columns.
		int recordSchemaId = record.getSchemaId();
		// Check schema version to see if schema has evolved.
		if (maxSchemaId < recordSchemaId) {
			// Flush records written with old version of schema.
			super.flush();

			// Use the new schema.
			maxSchemaId = recordSchemaId;
			SchemaSpec recordSchemaSpec = schemaClient.getSchemaSpec(record.getTablePath(), recordSchemaId);
			updateWriteRequestPackager(recordSchemaSpec.getColumnNames());
		}
		return super.writeAddRecord(record);
	}

	/**
	 * Resolves the table by its name with quotes removed and builds a packager for the given
	 * column order with the inherited options; an RpcException is logged and rethrown as
	 * IOException naming endpoint, database and table.
	 */
	protected void updateWriteRequestPackager(List<String> fieldNames) throws IOException {
		try {
			Table table = blinkStore.getTable(HologresUtils.removeQuotes(param.getTable()));
			this.writeRequestPackager = table.createWriteRequestPackager(fieldNames, options);
		} catch (RpcException e) {
			LOG.error("Exception while get table schema from Hologres.", e);
			throw new IOException("Cannot get table schema from Hologres, endpoint: " + param.getEndpoint()
					+ ", database: " + param.getDatabase() + ", tableName: " + param.getTable(), e);
		}
	}
}
