/*
 * Runs the split reader on one fetcher thread that serves every shard assigned to this subtask.
 * The base class passes queued batches to the emitter, which updates per-shard
 * HologresBinlogInputSplitState. On checkpoint, toSplitType turns that state back into splits.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplit;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitState;

import java.util.Map;
import java.util.function.Supplier;

import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;

/**
 * hologres source reader, a SingleThreadMultiplexSourceReaderBase, each reader can manage multiple
 * shards assigned by the enumerator.
 */
public class HologresBinlogSourceReader<T>
        extends SingleThreadMultiplexSourceReaderBase<
                SourceRecord<T>,
                T,
                HologresBinlogInputSplit,
                HologresBinlogInputSplitState> {

    public HologresBinlogSourceReader(
            FutureCompletingBlockingQueue<RecordsWithSplitIds<SourceRecord<T>>> elementsQueue,
            Supplier<SplitReader<SourceRecord<T>, HologresBinlogInputSplit>> splitReaderSupplier,
            RecordEmitter<SourceRecord<T>, T, HologresBinlogInputSplitState> recordEmitter,
            Configuration config,
            SourceReaderContext context) {
        super(elementsQueue, splitReaderSupplier, recordEmitter, config, context);
    }

    /**
     * Nothing to do, since the split reader never reports a finished split.
     */
    @Override
    protected void onSplitFinished(Map<String, HologresBinlogInputSplitState> splitStates) {}

    /**
     * Wraps each new split in a mutable state that the emitter advances record by record.
     */
    @Override
    protected HologresBinlogInputSplitState initializedState(
            HologresBinlogInputSplit hologresBinlogInputSplit) {
        return new HologresBinlogInputSplitState(hologresBinlogInputSplit);
    }

    /**
     * The split id is not used; the state already carries its shard, LSN and snapshot flag.
     */
    @Override
    protected HologresBinlogInputSplit toSplitType(
            String splitId, HologresBinlogInputSplitState hologresBinlogInputSplitState) {
        return hologresBinlogInputSplitState.toHologresBinlogInputSplit();
    }
}
