/*
 * Runs the Hologres connector's binlog source, lookup reader and schema-evolving writer in one
 * local process against a fixed five-column table shape, without a Flink cluster. main reads the
 * command from args[0] and the table from args[1], builds the connection parameters through param,
 * then hands off to readBinlog, an inline lookup loop, or write. The lookup and write paths share
 * the RuntimeContext built by runtimeContext. The binlog path replaces the source reader's context
 * and output with the nested ReaderContext and Output, and drives the reader by hand. Every path
 * opens or starts its reader or writer before use and closes it at the end.
 */
package com.alibaba.ververica.connectors.hologres.example;

import com.alibaba.ververica.connectors.common.util.ByteSerializer;
import com.alibaba.ververica.connectors.common.util.StringSerializer;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.binlog.BinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.HoloBinlogUtil;
import com.alibaba.ververica.connectors.hologres.binlog.HolohubClientProvider;
import com.alibaba.ververica.connectors.hologres.binlog.StartupMode;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogRecordEmitter;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogShardSplitReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.reader.HologresBinlogSourceReader;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.rpc.HologresEvolutionRpcWriter;
import com.alibaba.ververica.connectors.hologres.rpc.HologresRpcReader;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.TaskInfo;
import org.apache.flink.api.common.eventtime.Watermark;
import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.functions.util.RuntimeUDFContext;
import org.apache.flink.api.connector.source.ReaderOutput;
import org.apache.flink.api.connector.source.SourceEvent;
import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;
import org.apache.flink.metrics.MetricGroup;
import org.apache.flink.metrics.groups.UnregisteredMetricsGroup;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.data.util.DataFormatConverters;
import org.apache.flink.table.evolution.SchemaClient;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.Row;
import org.apache.flink.util.UserCodeClassLoader;

/**
 * Plays the connector's jobs on one table shape, as Flink would start them:
 * <pre>
 * binlog &lt;table&gt; &lt;startupMode&gt; &lt;shard,...&gt; [startTimeMs]
 * lookup &lt;table&gt; &lt;key&gt;...
 * write &lt;table&gt; &lt;schemaId&gt;:&lt;col,...&gt;:&lt;value,...&gt; ...
 * </pre>
 * Settings are system properties named as the options of {@link HologresConnectionParam}; endpoint,
 * dbname, username and password default to this machine's PostgreSQL.
 */
public class HologresExample {
	/**
	 * Flink-side shape that every command maps onto the table. The row converters look Hologres
	 * columns up by these field names, so the names must match the table's columns.
	 */
	public static final TableSchema SCHEMA = TableSchema.builder()
			.field("id", DataTypes.INT().notNull())
			.field("name", DataTypes.STRING())
			.field("price", DataTypes.DECIMAL(10, 2))
			.field("ts", DataTypes.TIMESTAMP(3))
			.field("day", DataTypes.DATE())
			.primaryKey("id")
			.build();
	/**
	 * Turns internal RowData into printable Rows using SCHEMA's row type, so it expects rows that
	 * carry SCHEMA's fields in SCHEMA's order.
	 */
	private static final DataFormatConverters.DataFormatConverter<RowData, Row> ROW_CONVERTER =
			DataFormatConverters.getConverterForDataType(SCHEMA.toRowDataType());
	/**
	 * How long readBinlog keeps polling after the last row arrived, in milliseconds.
	 */
	private static final long IDLE_MS = 3000;

	public static void main(String[] args) throws Exception {
		// args[1] is the table for every command, and it is read before anything else runs, so a
		// missing argument fails with ArrayIndexOutOfBoundsException first.
		HologresConnectionParam param = param(args[1], System.getProperties());
		switch (args[0]) {
			case "binlog":
				StartupMode mode = HoloBinlogUtil.getStartupMode(args[2]);
				List<HologresBinlogInputSplit> splits = new ArrayList<>();
				for (String shard : args[3].split(",")) {
					// One split is built per comma-separated shard id. An LSN of -1 means there is
					// no LSN, so the split starts from its start time, which comes from args[4]
					// only in TIMESTAMP mode and is 0 otherwise. Only INITIAL leaves
					// snapshotCompleted false. Example: for a mode other than INITIAL or
					// TIMESTAMP, shards 0,1 give splits "0" and "1", each with lsn -1, start 0 and
					// snapshotCompleted true.
					splits.add(new HologresBinlogInputSplit(shard, -1L,
							mode == StartupMode.TIMESTAMP ? Long.parseLong(args[4]) : 0L, mode != StartupMode.INITIAL));
				}
				// Prints the rows first, then each split as the checkpointed state keeps it.
				Tuple2<List<Row>, List<HologresBinlogInputSplit>> result = readBinlog(param, splits);
				result.f0.forEach(System.out::println);
				result.f1.forEach(System.out::println);
				break;
			case "lookup":
				// The index is {"id"}, so each key record holds a single INT field. The Hologres
				// column types are read over JDBC here, once, before open.
				HologresRpcReader<RowData> reader = HologresRpcReader.createTableReader(
						param, SCHEMA, new String[] {"id"}, HologresTableSchema.get(param.getJdbcOptions()));
				reader.open(runtimeContext());
				for (String key : Arrays.copyOfRange(args, 2, args.length)) {
					// Each key must parse as an integer. A null result is printed as a message
					// instead of being converted.
					RowData row = reader.get(GenericRowData.of(Integer.valueOf(key)));
					System.out.println(row == null ? "no row for key " + key : toExternal(row));
				}
				reader.close();
				break;
			case "write":
				write(param, Arrays.copyOfRange(args, 2, args.length));
				break;
			default:
				throw new IllegalArgumentException("Unknown command " + args[0]);
		}
	}

	public static HologresConnectionParam param(String table, Properties settings) {
		// Local defaults are set first, then every given property is copied over them by key, so a
		// property named as a connection option overrides its default. The table is set last, so
		// it always comes from the argument, even when a property uses the table option's key.
		Configuration conf = new Configuration();
		conf.set(HologresConnectionParam.ENDPOINT, "localhost:5432");
		conf.set(HologresConnectionParam.DATABASE, "hologres");
		conf.set(HologresConnectionParam.USERNAME, "postgres");
		conf.set(HologresConnectionParam.PASSWORD, "postgres");
		settings.forEach((key, value) -> conf.setString(key.toString(), value.toString()));
		conf.set(HologresConnectionParam.TABLE, table);
		return new HologresConnectionParam(conf);
	}

	public static RuntimeContext runtimeContext() {
		// A function context for subtask 0 of 1, with a fresh ExecutionConfig, empty maps and a
		// metric group that reports nowhere. The lookup reader and the writer receive it through
		// open, and write also passes it to SchemaClient.of.
		return new RuntimeUDFContext(new TaskInfo("hologres-example", 1, 0, 1, 0), HologresExample.class.getClassLoader(),
				new ExecutionConfig(), new HashMap<>(), new HashMap<>(), new UnregisteredMetricsGroup());
	}

	/**
	 * The binlog job's reader of the table's shards, with the table's binlog topic fetched now.
	 */
	public static HologresBinlogShardSplitReader<RowData> shardSplitReader(
			HologresConnectionParam param, SourceReaderContext context) {
		JDBCOptions jdbcOptions = param.getJdbcOptions();
		// The converter needs the table's binlog topic, which a Holohub client fetches from the
		// JDBC options at this point, so any failure to fetch it surfaces when the split reader is
		// built. The CDC-mode flag from the parameters is passed along.
		BinlogRecordConverter converter = new BinlogRecordConverter(jdbcOptions.getTable(), SCHEMA,
				HolohubClientProvider.newHolohubClientProvider(jdbcOptions).getClient()
						.getTopic(jdbcOptions.getDatabase(), jdbcOptions.getBinlogTableName()),
				param.isCdcMode());
		// Field names and types are passed in SCHEMA's order.
		return new HologresBinlogShardSplitReader<>(converter, param, jdbcOptions, context,
				SCHEMA.getFieldNames(), SCHEMA.getFieldDataTypes());
	}

	/**
	 * Reads the splits until no row comes for a few seconds.
	 *
	 * @return the rows, and the splits as a checkpoint keeps them.
	 */
	public static Tuple2<List<Row>, List<HologresBinlogInputSplit>> readBinlog(
			HologresConnectionParam param, List<HologresBinlogInputSplit> splits) throws Exception {
		// One context, acting as subtask 0, serves both the split reader and the source reader.
		SourceReaderContext context = new ReaderContext();
		HologresBinlogShardSplitReader<RowData> splitReader = shardSplitReader(param, context);
		// The supplier always hands back the same split reader built above. The Configuration is
		// empty, so the source reader runs with Flink's defaults.
		HologresBinlogSourceReader<RowData> reader = new HologresBinlogSourceReader<>(
				new FutureCompletingBlockingQueue<>(),
				() -> splitReader,
				new HologresBinlogRecordEmitter<>(),
				new Configuration(),
				context);
		List<Row> rows = new ArrayList<>();
		// Every emitted record, whatever its split, is converted at once and kept in arrival
		// order.
		Output output = new Output(row -> rows.add(toExternal(row)));
		// start runs before addSplits, which is the order Flink calls them in.
		reader.start();
		reader.addSplits(splits);
		long lastRowTime = System.currentTimeMillis();
		// The deadline moves only when a poll added rows, so the loop ends IDLE_MS after the last
		// row, or IDLE_MS after the start if no row ever comes. A steady stream of rows keeps it
		// running.
		while (System.currentTimeMillis() - lastRowTime < IDLE_MS) {
			int before = rows.size();
			reader.pollNext(output);
			if (rows.size() > before) {
				lastRowTime = System.currentTimeMillis();
			}
			try {
				// Waits up to 100 ms for more data so the loop does not spin. A timeout only means
				// nothing is ready yet, and the loop checks the idle deadline again.
				reader.isAvailable().get(100, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// nothing yet
			}
		}
		// The state is taken before close, so the splits carry the progress made by the polls
		// above.
		List<HologresBinlogInputSplit> state = reader.snapshotState(1L);
		reader.close();
		return Tuple2.of(rows, state);
	}

	/**
	 * Registers each schema id's columns and writes one SinkRecord a spec.
	 */
	public static void write(HologresConnectionParam param, String[] specs) throws Exception {
		RuntimeContext runtimeContext = runtimeContext();
		// Schemas are registered under this database-and-table path, and every SinkRecord carries
		// the same path, so the writer can look up each record's columns.
		ObjectPath tablePath = new ObjectPath(param.getDatabase(), param.getTable());
		HologresEvolutionRpcWriter writer = HologresEvolutionRpcWriter.createSinkRecordWriter(param, SCHEMA);
		writer.open(runtimeContext);
		for (String spec : specs) {
			// The spec is split at its first two colons only, so values may contain colons.
			// Example: 1:id,name:7, gives schema 1, columns [id, name] and values [7, ""]. The -1
			// limit below keeps that trailing empty value, which parse turns into a null name.
			String[] parts = spec.split(":", 3);
			int schemaId = Integer.parseInt(parts[0]);
			List<String> columns = Arrays.asList(parts[1].split(","));
			String[] values = parts[2].split(",", -1);
			// Each spec registers its schema id before its record is written, so that id names
			// these columns when the record reaches the writer.
			SchemaClient.of(runtimeContext).register(tablePath, schemaId, new SchemaSpec(columns));
			// The row holds only the spec's columns, in spec order. A column name not in SCHEMA
			// makes get() throw NoSuchElementException, and fewer values than columns throws
			// ArrayIndexOutOfBoundsException.
			GenericRowData row = new GenericRowData(columns.size());
			for (int i = 0; i < columns.size(); i++) {
				row.setField(i, parse(values[i], SCHEMA.getFieldDataType(columns.get(i)).get()));
			}
			writer.writeAddRecord(new SinkRecord(tablePath, schemaId, row));
		}
		writer.flush();
		writer.close();
	}

	private static Object parse(String value, DataType type) {
		// An empty value is null for every column type. DATE becomes its epoch-day int, and
		// TIMESTAMP becomes a TimestampData parsed from ISO-8601 local date-time text with a T
		// between date and time. Every other type goes through StringSerializer, keyed by the
		// type's conversion class: INT gives Integer, STRING gives StringData, and DECIMAL(10, 2)
		// gives DecimalData of that precision and scale, so 12.5 becomes 12.50.
		if (value.isEmpty()) {
			return null;
		}
		switch (type.getLogicalType().getTypeRoot()) {
			case DATE:
				return (int) LocalDate.parse(value).toEpochDay();
			case TIMESTAMP_WITHOUT_TIME_ZONE:
				return TimestampData.fromLocalDateTime(LocalDateTime.parse(value));
			default:
				return StringSerializer.deserialize(value, ByteSerializer.getTypeIndex(type.getConversionClass()), type, true);
		}
	}

	private static Row toExternal(RowData row) {
		return ROW_CONVERTER.toExternal(row);
	}

	/**
	 * The context of the only reader subtask.
	 */
	public static class ReaderContext implements SourceReaderContext {
		@Override
		public MetricGroup metricGroup() {
			return new UnregisteredMetricsGroup();
		}

		@Override
		public Configuration getConfiguration() {
			return new Configuration();
		}

		@Override
		public String getLocalHostName() {
			return "localhost";
		}

		@Override
		public int getIndexOfSubtask() {
			// Always subtask 0, matching the TaskInfo in runtimeContext.
			return 0;
		}

		/**
		 * Splits are handed over with addSplits, so nothing asks an enumerator for more. Split
		 * requests and source events are dropped.
		 */
		@Override
		public void sendSplitRequest() {}

		@Override
		public void sendSourceEventToCoordinator(SourceEvent sourceEvent) {}

		@Override
		public UserCodeClassLoader getUserCodeClassLoader() {
			return null;
		}
	}

	/**
	 * Hands every record to one consumer. Timestamps, watermarks and idleness are ignored, and
	 * each split's output is this same object, so rows from all shards land in one list.
	 */
	private static class Output implements ReaderOutput<RowData> {
		private final Consumer<RowData> consumer;

		Output(Consumer<RowData> consumer) {
			this.consumer = consumer;
		}

		@Override
		public void collect(RowData record) {
			consumer.accept(record);
		}

		@Override
		public void collect(RowData record, long timestamp) {
			consumer.accept(record);
		}

		@Override
		public void emitWatermark(Watermark watermark) {}

		@Override
		public void markIdle() {}

		@Override
		public SourceOutput<RowData> createOutputForSplit(String splitId) {
			return this;
		}

		@Override
		public void releaseOutputForSplit(String splitId) {}
	}
}
