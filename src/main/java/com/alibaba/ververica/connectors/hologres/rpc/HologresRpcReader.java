/*
 * Looks up single rows in a Hologres table over RPC. Each lookup turns the record's key into
 * PkCells and issues an async get whose future completes with the converted row. On a retryable
 * server error the reader sets a shared failing flag, parks the call in a queue and has its
 * background thread reload the table after a random delay. Once the flag clears, parked calls are
 * replayed, triggered by the next lookup or by a once-a-second sweep. open must run before any
 * lookup.
 */
package com.alibaba.ververica.connectors.hologres.rpc;

import com.alibaba.blink.store.client.BlinkStore;
import com.alibaba.blink.store.client.Cell;
import com.alibaba.blink.store.client.PkCells;
import com.alibaba.blink.store.client.QueryOptions;
import com.alibaba.blink.store.client.Table;
import com.alibaba.blink.store.core.configuration.Configuration;
import com.alibaba.blink.store.core.rpc.RpcException;
import com.alibaba.ververica.connectors.hologres.api.AbstractHologresReader;
import com.alibaba.ververica.connectors.hologres.api.HologresRecordConverter;
import com.alibaba.ververica.connectors.hologres.api.HologresTableSchema;
import com.alibaba.ververica.connectors.hologres.api.table.HologresRowDataConverter;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.utils.HologresUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.shaded.guava18.com.google.common.util.concurrent.ThreadFactoryBuilder;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hologres reader through Hologres RPC.
 */
public class HologresRpcReader<T> extends AbstractHologresReader<T> {
	private static final transient Logger LOG = LoggerFactory.getLogger(HologresRpcReader.class);

	/**
	 * A lookup parked while the table reloads: the key to resend and the still-pending future the
	 * caller holds.
	 */
	private static class FailedInvoke {
		PkCells pkCells;
		CompletableFuture resultFuture;

		FailedInvoke(PkCells pkCells, CompletableFuture resultFuture) {
			this.pkCells = pkCells;
			this.resultFuture = resultFuture;
		}
	}

	protected transient BlinkStore blinkStore = null;
	protected transient AtomicReference<Table> table = null;
	/**
	 * retry for refresh table id.
	 */
	private AtomicBoolean failing;
	/**
	 * Calls waiting for a reload; filled while failing is set and drained only by
	 * retryFailedIfNeeded, which requires failing to be clear.
	 */
	private LinkedBlockingQueue<FailedInvoke> failedInvokes;
	/**
	 * Single thread running the reload, the one-second sweep and delayed replays, so these never
	 * overlap each other.
	 */
	private ScheduledExecutorService executorService;

	private transient QueryOptions queryOptions;

	private final HologresRecordConverter<T, List<Cell>> recordConverter;

	/**
	 * @param index the index fields.
	 * @param param Detailed parameters of hologres table.
	 * @param tableSchema the schema of table.
	 */
	public HologresRpcReader(String[] index,
			HologresConnectionParam param,
			TableSchema tableSchema,
			HologresRecordConverter<T, List<Cell>> recordConverter) {
		super(param, tableSchema, index);
		this.recordConverter = recordConverter;
	}

	public static HologresRpcReader<RowData> createTableReader(
			HologresConnectionParam param, TableSchema tableSchema, String[] index,
			HologresTableSchema hologresTableSchema) {
		return new HologresRpcReader<>(
				index,
				param,
				tableSchema,
				new HologresRowDataConverter<>(
						index,
						tableSchema,
								param,
						new HologresRpcRecordWriter(),
								new HologresRpcRecordReader(),
						hologresTableSchema));
	}


	@Override
	public void open(RuntimeContext runtimeContext) throws IOException {
		LOG.info("Initiating connection to database [{}] / table[{}]", param.getDatabase(), param.getTable());
		try {
			Configuration conf = HologresUtils.getConf(runtimeContext, param);
			this.blinkStore = BlinkStore.get(conf, param.getDatabase());
			// Held in an AtomicReference because the background thread swaps in a freshly loaded
			// table while lookup callbacks read it.
			this.table = new AtomicReference<>(blinkStore.getTable(HologresUtils.removeQuotes(param.getTable())));
			this.queryOptions = new QueryOptions(Arrays.asList(fieldNames));
			failing = new AtomicBoolean(false);
			failedInvokes = new LinkedBlockingQueue<>();
			executorService = Executors.newSingleThreadScheduledExecutor(
					new ThreadFactoryBuilder()
							.setNameFormat(table.get().getTableName())
							.setDaemon(true)
							.build()
			);
			// The sweep starts at once and repeats every second; it only calls
			// retryFailedIfNeeded, which schedules the replay a further second later.
			executorService.scheduleAtFixedRate(() -> {
				if (failedInvokes.size() > 0) {
					LOG.info("Pending failed " + failedInvokes.size());
					retryFailedIfNeeded();
				}
			}, 0, 1, TimeUnit.SECONDS);
		} catch (Exception e) {
			LOG.error("Exception while creating connection to Hologres.", e);
			throw new IOException("Cannot create connection to Hologres, endpoint: " + param.getEndpoint()
				+ ", database: " + param.getDatabase() + ", tableName: " + param.getTable(), e);
		}
		LOG.info("Successfully initiated connection to database [{}] / table[{}]", param.getDatabase(), param.getTable());
	}

	@Override
	public void close() throws IOException {
		// shutdown stops the periodic sweep; under the executor's default policy, one-off reloads
		// or replays already scheduled still run.
		if (executorService != null) {
			executorService.shutdown();
		}
	}

	@Override
	public CompletableFuture<T> asyncGet(T record) throws IOException {
		retryFailedIfNeeded();

		CompletableFuture<T> result = new CompletableFuture<>();
		PkCells pkCells = getPKCells(record);
		try {
			invoke(pkCells, result);
			return result;
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	private void invoke(PkCells pkCells, CompletableFuture<T> result) throws InterruptedException {
		// While a reload is pending, the call is parked instead of being sent against the stale
		// table.
		if (failing.get()) {
			failedInvokes.put(new FailedInvoke(pkCells, result));
			return;
		}
		// The table id is captured before sending so the callback can tell whether a reload has
		// happened since.
		long lastId = table.get().getTableId();
		table.get().asyncGet(pkCells, queryOptions).handle((pairs, throwable) -> {
			try {
				if (throwable != null) {
					if (shouldRetryForJoin(throwable)) {
						LOG.info("Retry for invalid table id");
						// retrieve new table id
						synchronized (this) {
							// Only the first failure for the current id starts a reload. If two
							// calls fail on id 7, the first sets failing and schedules the renew;
							// the second sees failing set and only parks. A failure reported after
							// the id changed starts nothing.
							if (lastId == table.get().getTableId() && !failing.get()) {
								failing.set(true);
								scheduleRenewTable(lastId);
							}
						}

						// Every retryable failure parks the call, so its future stays pending
						// until a replay answers it.
						failedInvokes.put(new FailedInvoke(pkCells, result));
					} else {
						result.completeExceptionally(throwable);
					}
				} else {
					// A missing row reaches the converter as null cells; errors from conversion or
					// queueing complete the future exceptionally through the outer catch.
					result.complete(recordConverter.convertTo(pairs == null ? null : pairs.getCells()));
				}
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
			return null;
		});
	}

	private void scheduleRenewTable(long lastId) {
		// The reload waits a random 0 to 4999 ms; on an RpcException it reschedules itself and
		// leaves failing set, so calls keep parking until a load succeeds.
		executorService.schedule(() -> {
			try {
				this.table.set(blinkStore.getTable(table.get().getTableName()));
				LOG.info("Retrieve new table info, old id:" + lastId + " new id: " + table.get().getTableId());
				failing.set(false);
			} catch (RpcException e) {
				e.printStackTrace();
				scheduleRenewTable(lastId);
			}
		}, new Random().nextInt(5000), TimeUnit.MILLISECONDS);
	}

	private boolean shouldRetryForJoin(Throwable throwable) {
		if (throwable instanceof RpcException) {
			RpcException exception = (RpcException) throwable;
			// Retryable cases are error code 112, or error code 14 whose message contains Query is
			// cancelled; anything else fails the lookup.
			if (exception.getErrorCode() == 112) {
				return true;
			}
			if (exception.getErrorCode() == 14
					&& exception.getMessage().contains("Query is cancelled")) {
				return true;
			}
			return false;
		}
		return false;
	}

	private void retryFailedIfNeeded() {
		// Does nothing while a reload is pending, so parked calls are not resent against the old
		// table.
		if (failedInvokes.size() > 0 && !failing.get()) {
			executorService.schedule(() -> {
				List<FailedInvoke> fails = new ArrayList<>(failedInvokes.size());
				// Takes everything queued at that moment; replay goes back through invoke, so a
				// call can be parked again if the table fails once more.
				failedInvokes.drainTo(fails);
				for (FailedInvoke failedInvoke : fails) {
					try {
						invoke(failedInvoke.pkCells, failedInvoke.resultFuture);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}, 1000, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	public CompletableFuture<List<T>> asyncGetMany(T record) {
		throw new UnsupportedOperationException(
				"Hologres RPC dimension table does not support one to many join.");
	}

	@Override
	public T get(T record) throws IOException {
		try {
			// Blocks until the future completes and wraps interruption or a failed lookup in
			// IOException.
			return asyncGet(record).get();
		} catch (InterruptedException | ExecutionException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<T> getMany(T record) throws IOException {
		throw new UnsupportedOperationException(
				"Hologres RPC dimension table does not support one to many join.");
	}

	private PkCells getPKCells(T record) {
		List<Cell> cells = this.recordConverter.convertToPrimaryKey(record);
		Table.PkCellsBuilder pkCellsBuilder = this.table.get().newPkCellsBuilder();
		// Pairs primaryKeys with the converted key cells by position, so the converter must return
		// at least that many cells in the same order.
		for (int i = 0; i < primaryKeys.length; ++i) {
			pkCellsBuilder.add(primaryKeys[i], cells.get(i));
		}
		return pkCellsBuilder.build();
	}
}
