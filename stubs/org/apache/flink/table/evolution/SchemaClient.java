package org.apache.flink.table.evolution;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.SchemaSpec;

/**
 * Stand-in for a Flink distribution's schema registry client (not in Apache Flink): an in-memory
 * registry of the schema versions of each table, filled by whoever produces SinkRecords.
 */
public class SchemaClient {
	private static final SchemaClient INSTANCE = new SchemaClient();

	private final Map<String, SchemaSpec> schemaSpecs = new ConcurrentHashMap<>();

	public static SchemaClient of(RuntimeContext runtimeContext) {
		return INSTANCE;
	}

	public void register(ObjectPath tablePath, int schemaId, SchemaSpec schemaSpec) {
		schemaSpecs.put(tablePath.getFullName() + "#" + schemaId, schemaSpec);
	}

	public SchemaSpec getSchemaSpec(ObjectPath tablePath, int schemaId) {
		SchemaSpec schemaSpec = schemaSpecs.get(tablePath.getFullName() + "#" + schemaId);
		if (schemaSpec == null) {
			throw new IllegalArgumentException("No schema " + schemaId + " of table " + tablePath);
		}
		return schemaSpec;
	}
}
