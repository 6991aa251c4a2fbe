/*
 * Reads Hologres shards for one subtask in two phases: a bulk snapshot scan for splits whose
 * snapshot is not finished, then binlog consumption through a ShardGroupReader.
 * handleSplitsChanges must run before fetch, since it sets needSnapshotRead, creates the binlog
 * reader and opens the bulk reader. fetch keeps calling snapshotFetch until the bulk reader
 * returns null, which registers binlog readers at each shard's max sequence plus one and switches
 * to binlogFetch. Each fetch packs its rows, grouped by shard id, into a HologresShardSplitRecords
 * batch.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.ververica.connectors.hologres.binlog.BinlogRecordConverter;
import com.alibaba.ververica.connectors.hologres.binlog.HolohubClientProvider;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SnapshotSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.config.HologresConnectionParam;
import com.alibaba.ververica.connectors.hologres.config.JDBCOptions;
import com.alibaba.ververica.connectors.hologres.source.scan.bulkread.HologresBulkReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple3;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.apache.flink.metrics.Counter;
import org.apache.flink.metrics.Gauge;
import org.apache.flink.metrics.SimpleCounter;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.types.DataType;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.hologres.com.aliyun.datahub.client.model.RecordEntry;
import shaded.hologres.com.aliyun.datahub.client.model.TupleRecordData;
import shaded.hologres.com.aliyun.datahub.clientlibrary.config.ConsumerConfig;
import shaded.hologres.com.aliyun.datahub.clientlibrary.consumer.ShardGroupReader;
import shaded.hologres.com.aliyun.datahub.clientlibrary.models.Offset;
import shaded.hologres.com.aliyun.datahub.exception.DatahubClientException;

/** hologres split reader for each shard. */
public class HologresBinlogShardSplitReader<T>
        implements SplitReader<SourceRecord<T>, HologresBinlogInputSplit> {

    private static final Logger LOG =
            LoggerFactory.getLogger(HologresBinlogShardSplitReader.class);
    /**
     * Passed to the consumer config as its fetch-latest delay in milliseconds.
     */
    public static final int DEFAULT_FETCH_LATEST_DELAY = 500;

    private final BinlogRecordConverter binlogRecordConverter;

    private final int subtaskId;

    private final boolean upsertSource;

    private HologresConnectionParam connectionParam;
    private final JDBCOptions jdbcOptions;

    private ShardGroupReader shardGroupReader;

    /**
     * Set from another thread by wakeUp; either fetch loop checks it on each pass, returns what it
     * has, and clears it.
     */
    private volatile boolean wakeup = false;

    protected int fetchLatestDelay = DEFAULT_FETCH_LATEST_DELAY;
    protected int internalFetchSize;
    protected int requestTimeout;
    protected int retryInterval;
    protected int retryTimesLimit;

    /**
     * Highest LSN emitted per shard; binlogFetch drops any entry whose LSN is not greater than
     * this.
     */
    private Map<String, Long> shardIdToMaxLsn;

    /**
     * True while any assigned split still needs its snapshot; it selects the snapshot path in
     * fetch.
     */
    private boolean needSnapshotRead;
    private HologresBulkReader bulkReader;

    private final String[] fieldNames;
    private final DataType[] fieldTypes;
    /**
     * One row held back per shard, so the shard's final row can be marked as the snapshot's
     * completing record.
     */
    private Map<String, RowData> shardIdToLastRowData;
    /**
     * Seeded with -1 for each snapshot shard in handleSplitsChanges; it holds the largest
     * bulk-read sequence and later gives the binlog start offset.
     */
    private Map<String, Long> shardIdToMaxSequence;

    private DoubleGauge latencyGauge;
    private Counter exceptionCounter;
    private Counter readCounter;
    private Counter readNullCounter;
    private long currentFetchEventTimeLag = 0;

    public HologresBinlogShardSplitReader(
            BinlogRecordConverter binlogRecordConverter,
            HologresConnectionParam connectionParam,
            JDBCOptions jdbcOptions,
            SourceReaderContext context,
            String[] fieldNames,
            DataType[] fieldTypes) {
        this.binlogRecordConverter = binlogRecordConverter;
        this.connectionParam = connectionParam;
        this.jdbcOptions = jdbcOptions;
        this.subtaskId = context.getIndexOfSubtask();
        this.shardIdToMaxLsn = new HashMap<>();
        this.shardIdToLastRowData = new HashMap<>();
        this.shardIdToMaxSequence = new HashMap<>();
        this.requestTimeout = connectionParam.getBinlogRequestTimeoutMs();
        this.retryTimesLimit = connectionParam.getBinlogMaxRetryTimes();
        this.retryInterval = connectionParam.getSqlRetryInterval();
        this.internalFetchSize = connectionParam.getBinlogBatchReadSize();
        this.fieldNames = fieldNames;
        this.fieldTypes = fieldTypes;
        this.needSnapshotRead = false;
        this.upsertSource = connectionParam.isUpsertSource();
        // The latency, exception, read and null-read metrics sit in an input.hologres subgroup;
        // the event-time lag gauge is on the reader group and reports milliseconds.
        this.latencyGauge =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("hologres")
                        .gauge("readLatency", new DoubleGauge());
        this.exceptionCounter =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("hologres")
                        .counter("exceptionCounter", new SimpleCounter());
        this.readCounter =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("hologres")
                        .counter("readCounter", new SimpleCounter());
        this.readNullCounter =
                context.metricGroup()
                        .addGroup("input")
                        .addGroup("hologres")
                        .counter("nullCounter", new SimpleCounter());
        context.metricGroup().gauge("currentFetchEventTimeLag", () -> currentFetchEventTimeLag);
    }

    @Override
    public RecordsWithSplitIds<SourceRecord<T>> fetch() throws IOException {
        // This stays true until the bulk reader runs out, so snapshot batches always come before
        // binlog batches.
        if (needSnapshotRead) {
            return snapshotFetch();
        }
        return binlogFetch();
    }

    /**
     * Reads up to internalFetchSize bulk rows, emitting each shard's previous row, stamped with
     * the new row's sequence. For shard 0 with rows r1 (seq 5) and r2 (seq 7), r1 is held back,
     * then r1 is emitted with 7. On null, r2 is emitted with 7 and flagged complete, and the
     * binlog starts at 8.
     */
    public HologresShardSplitRecords<SourceRecord<T>> snapshotFetch() {
        HologresShardSplitRecords<SourceRecord<T>> recordsBySplits =
                new HologresShardSplitRecords<>();
        int currentSize = 0;

        while (currentSize < internalFetchSize) {
            if (wakeup) {
                break;
            }

            try {
                Tuple3<RowData, Long, Long> record = bulkReader.nextRecord();
                if (record != null) {
                    RowData row = record.f0;
                    String shardId = String.valueOf(record.f1);
                    Long sequence = record.f2;

                    // Math.max unboxes the stored value, so this needs every shard id from the
                    // bulk reader to be seeded in handleSplitsChanges.
                    shardIdToMaxSequence.put(
                            shardId,
                            Math.max(shardIdToMaxSequence.get(shardId), sequence.longValue()));
                    if (shardIdToLastRowData.get(shardId) != null) {
                        RowData lastRow = shardIdToLastRowData.get(shardId);
                        Collection<SourceRecord<T>> recordsForSplit =
                                recordsBySplits.recordsForSplit(shardId);
                        recordsForSplit.add(
                                new SnapshotSourceRecord<>((T) lastRow, sequence.longValue(), false));
                    }
                    shardIdToLastRowData.put(shardId, row);
                    currentSize += 1;
                    // Skips the break at the loop's end; only the null branch falls through to it.
                    continue;
                } else {
                    // A null means the snapshot is exhausted for every shard, so each held-back
                    // row is flushed as its shard's completing record.
                    readNullCounter.inc();
                    for (Entry<String, RowData> entry : shardIdToLastRowData.entrySet()) {
                        String shardId = entry.getKey();
                        Collection<SourceRecord<T>> recordsForSplit =
                                recordsBySplits.recordsForSplit(shardId);
                        recordsForSplit.add(
                                new SnapshotSourceRecord<>(
                                        (T) entry.getValue(), shardIdToMaxSequence.get(shardId), true));
                        LOG.debug(
                                "the shard id {} snapshot read completed, last sequence {}",
                                shardId,
                                shardIdToMaxSequence.get(shardId));
                    }
                    // Binlog readers must be registered before the maps are cleared, since their
                    // offsets come from shardIdToMaxSequence.
                    snapshotCompletedAndStartBinlogReader();
                    shardIdToMaxSequence.clear();
                    shardIdToLastRowData.clear();
                    needSnapshotRead = false;
                }
            } catch (Exception e) {
                LOG.warn("Failed to read record", e);
                throw new RuntimeException(e);
            }

            break;
        }

        wakeup = false;
        recordsBySplits.prepareForRead();
        return recordsBySplits;
    }

    /**
     * Reads binlog entries until internalFetchSize entries are accepted, a null read, or a wakeup.
     * A batch that is empty so far sleeps 200 ms before it returns. Datahub client errors are
     * retried after retryInterval. The limit is counted per call: with limit 3, the fourth failure
     * throws IOException.
     */
    public HologresShardSplitRecords<SourceRecord<T>> binlogFetch() throws IOException {
        HologresShardSplitRecords<SourceRecord<T>> recordsBySplits =
                new HologresShardSplitRecords<>();
        int currentSize = 0;
        int retryTimes = 0;
        boolean gotRecord = false;

        Exception lastException = null;
        while (currentSize < internalFetchSize) {
            if (this.wakeup) {
                break;
            }
            try {
                // Latency and lag are measured only until the first accepted record of this call.
                long beforeRead = gotRecord ? 0L : System.nanoTime();
                RecordEntry recordEntry = shardGroupReader.read();
                long readCost = gotRecord ? 0L : System.nanoTime() - beforeRead;
                readCounter.inc();

                if (recordEntry == null) {
                    // no data read
                    readNullCounter.inc();
                    if (!gotRecord) {
                        // Only sleep when no data was read.
                        // If some data was read, return them and fetch next time.
                        Thread.sleep(200);
                    }
                    break;
                }
                if (readCost > 0L) {
                    // Nanoseconds divided by 1000 give microseconds in the gauge.
                    latencyGauge.report(readCost / 1000L);
                    currentFetchEventTimeLag =
                            System.currentTimeMillis() - recordEntry.getSystemTime();
                }
                TupleRecordData recordData = (TupleRecordData) recordEntry.getRecordData();
                // Field 0 of the tuple is taken as the LSN used for de-duplication.
                Long lsn = (Long) recordData.getField(0);
                if (!shardIdToMaxLsn.containsKey(recordEntry.getShardId())) {
                    shardIdToMaxLsn.put(recordEntry.getShardId(), lsn);
                } else if (lsn > shardIdToMaxLsn.get(recordEntry.getShardId())) {
                    shardIdToMaxLsn.put(recordEntry.getShardId(), lsn);
                } else {
                    // Drops an entry whose LSN is not above the shard's maximum, such as a re-read
                    // after the reader is re-registered; it does not count toward the batch.
                    continue;
                }
                gotRecord = true;
                currentSize += 1;

                Collection<SourceRecord<T>> recordsForSplit =
                        recordsBySplits.recordsForSplit(recordEntry.getShardId());
                RowData rowdata = binlogRecordConverter.convertTo(recordData);
                // An upsert source needs no before-images, so UPDATE_BEFORE rows are dropped; they
                // still count toward currentSize.
                if (!upsertSource || rowdata.getRowKind() != RowKind.UPDATE_BEFORE) {
                    recordsForSplit.add(
                            new BinlogSourceRecord<>(
                                    (T) rowdata,
                                    recordEntry.getSequence(),
                                    recordEntry.getSystemTime()));
                }
            } catch (DatahubClientException e) {
                exceptionCounter.inc();
                LOG.warn("Failed to read record", e);
                lastException = e;
                try {
                    // retryTimes is not reset after a successful read, so failures add up over the
                    // whole call.
                    Thread.sleep(retryInterval);
                    retryTimes++;
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting to retry reading hologres binlog", ie);
                }
            } catch (Exception e) {
                LOG.warn("Failed to read record", e);
                throw new RuntimeException(e);
            }
            if (lastException != null && retryTimes > retryTimesLimit) {
                throw new IOException(
                        "Failed to read hologres binlog after retries: ", lastException);
            }
        }
        wakeup = false;
        recordsBySplits.prepareForRead();
        return recordsBySplits;
    }

    @Override
    public void handleSplitsChanges(SplitsChange<HologresBinlogInputSplit> splitsChange) {
        if (!(splitsChange instanceof SplitsAddition)) {
            throw new UnsupportedOperationException(
                    String.format(
                            "The SplitChange type of %s is not supported.", splitsChange.getClass()));
        }

        LOG.info(String.format("Subtask %s got splits %s", subtaskId, splitsChange));
        Map<String, Offset> offsetMap = new HashMap<>();
        for (HologresBinlogInputSplit inputSplit : splitsChange.splits()) {
            if (inputSplit.isSnapshotCompleted()) {
                if (inputSplit.getLsn() > 0) {
                    offsetMap.put(inputSplit.getShardId(), new Offset(inputSplit.getLsn(), -1L));
                } else {
                    offsetMap.put(
                            inputSplit.getShardId(),
                            new Offset(-1, inputSplit.getStartTimeInMs()));
                }
            } else {
                // Any one unfinished split switches the whole reader to the snapshot path.
                needSnapshotRead = true;
                shardIdToMaxSequence.put(inputSplit.getShardId(), -1L);
            }
        }
        // Created on the first addition only, so its pool size comes from that first batch's split
        // count.
        if (shardGroupReader == null) {
            shardGroupReader =
                    new ShardGroupReader(
                            jdbcOptions.getDatabase(),
                            jdbcOptions.getBinlogTableName(),
                            getConsumerConfig(splitsChange.splits().size()));
        }

        if (offsetMap.size() > 0) {
            LOG.debug(
                    "register binlog reader for shards do not require snapshot read, {}", offsetMap);
            shardGroupReader.createShardReader(offsetMap);
        }

        // The map keeps shards from earlier additions, so the new bulk reader covers every pending
        // snapshot shard; the old one is closed before the new one opens.
        if (shardIdToMaxSequence.size() > 0) {
            LOG.debug("register bulk reader for shards require snapshot read, {}", shardIdToMaxSequence);
            HologresBulkReader previousBulkReader = bulkReader;
            bulkReader =
                    new HologresBulkReader(
                            connectionParam,
                            jdbcOptions,
                            fieldNames,
                            fieldTypes,
                            shardIdToMaxSequence.keySet().toArray(new String[0]),
                            true);
            try {
                if (previousBulkReader != null) {
                    previousBulkReader.close();
                }
                bulkReader.open();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void snapshotCompletedAndStartBinlogReader() {
        Map<String, Offset> offsetMap = new HashMap<>();
        for (Entry<String, Long> entry : shardIdToMaxSequence.entrySet()) {
            // A shard with no bulk rows still has -1, so its binlog starts at offset 0.
            offsetMap.put(entry.getKey(), new Offset(entry.getValue() + 1, -1L));
        }
        if (offsetMap.size() > 0) {
            LOG.debug("register binlog reader for shards snapshot read completed, {}", offsetMap);
            shardGroupReader.createShardReader(offsetMap);
        }
    }

    @Override
    public void wakeUp() {
        wakeup = true;
    }

    @Override
    public void close() throws Exception {
        if (bulkReader != null) {
            bulkReader.close();
        }
        if (shardGroupReader != null) {
            shardGroupReader.close();
        }
    }

    /**
     * Auto-commit is off, so positions are resumed from split state, not consumer commits. The
     * buffer holds two fetches, and there is one pool slot per assigned shard.
     */
    private ConsumerConfig getConsumerConfig(int assignedShardCount) {
        ConsumerConfig config =
                new ConsumerConfig(
                                jdbcOptions.getEndpoint(),
                                jdbcOptions.getUsername(),
                                jdbcOptions.getPassword())
                        .setClientProvider(HolohubClientProvider.newHolohubClientProvider(jdbcOptions))
                        .setEnableBinary(false)
                        .setAutoCommit(false)
                        .setFetchSize(internalFetchSize)
                        .setMaxShardReaderPoolSize(assignedShardCount)
                        .setMaxBufferSize(internalFetchSize * 2)
                        .setFetchLatestDelayMs(fetchLatestDelay);
        config.getHttpConfig()
                .setCompressType(null)
                .setConnTimeout(requestTimeout)
                .setReadTimeout(requestTimeout);
        return config;
    }

    /**
     * A fetch batch grouped by shard id; the creator fills it through recordsForSplit and must
     * call prepareForRead before nextSplit.
     */
    private static class HologresShardSplitRecords<T> implements RecordsWithSplitIds<T> {

        private final Map<String, Collection<T>> recordsBySplits = new HashMap<>();

        /**
         * Static and never filled, so every batch reports no finished splits and shards are never
         * completed.
         */
        private static final Set<String> FINISHED_SPLITS = new HashSet<>();

        private Iterator<Entry<String, Collection<T>>> splitIterator;

        private String currentSplitId;

        private Iterator<T> recordIterator;

        private HologresShardSplitRecords() {}

        private Collection<T> recordsForSplit(String splitId) {
            return recordsBySplits.computeIfAbsent(splitId, id -> new ArrayList<>());
        }

        private void prepareForRead() {
            splitIterator = recordsBySplits.entrySet().iterator();
        }

        @Nullable
        @Override
        public String nextSplit() {
            if (splitIterator.hasNext()) {
                Entry<String, Collection<T>> entry = splitIterator.next();
                currentSplitId = entry.getKey();
                recordIterator = entry.getValue().iterator();
                return currentSplitId;
            } else {
                currentSplitId = null;
                recordIterator = null;
                return null;
            }
        }

        @Nullable
        @Override
        public T nextRecordFromSplit() {
            // The base class must call nextSplit first; a null split id here means that order was
            // broken.
            Preconditions.checkNotNull(
                    currentSplitId,
                    "Make sure nextSplit() did not return null before "
                            + "iterate over the records split.");
            if (recordIterator.hasNext()) {
                return recordIterator.next();
            } else {
                return null;
            }
        }

        @Override
        public Set<String> finishedSplits() {
            return FINISHED_SPLITS;
        }
    }

    /**
     * Gauge holding the last reported value as a double.
     */
    public static class DoubleGauge implements Gauge<Double> {
        private double value;

        void report(long value) {
            this.value = value;
        }

        void report(double value) {
            this.value = value;
        }

        @Override
        public Double getValue() {
            return value;
        }
    }
}
