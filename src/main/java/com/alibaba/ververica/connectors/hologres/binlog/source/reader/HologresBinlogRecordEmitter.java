/*
 * Emits each SourceRecord's row and advances the split state so a checkpoint records where to
 * resume. A binlog record, or a snapshot record flagged complete, sets the LSN to its sequence
 * plus one. For example, sequence 41 stores 42, so the emitted record is not read again.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.reader;

import com.alibaba.ververica.connectors.hologres.binlog.source.record.BinlogSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SnapshotSourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.record.SourceRecord;
import com.alibaba.ververica.connectors.hologres.binlog.source.split.HologresBinlogInputSplitState;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;

/** RecordEmitter for hologres binlog source. */
public class HologresBinlogRecordEmitter<T>
        implements RecordEmitter<SourceRecord<T>, T, HologresBinlogInputSplitState> {

    @Override
    public void emitRecord(
            SourceRecord<T> element,
            SourceOutput<T> sourceOutput,
            HologresBinlogInputSplitState splitState)
            throws Exception {
        if (element.isBinlogRecord()) {
            BinlogSourceRecord<T> record = element.asBinlogRecord();
            sourceOutput.collect(record.getRowData(), record.getTimestamp());

            // Any binlog record means the shard has moved past its snapshot, so the flag is forced
            // on.
            splitState.setCurrentSnapshotCompleted(true);
            splitState.setCurrentLSN(record.getSequence() + 1L);
        } else {
            SnapshotSourceRecord<T> record = element.asSnapshotRecord();
            sourceOutput.collect(record.getRowData());
            // Snapshot rows leave the LSN unchanged until the last one, so a restore before
            // completion starts the snapshot again.
            splitState.setCurrentSnapshotCompleted(record.isSnapshotCompleted());
            if (record.isSnapshotCompleted()) {
                splitState.setCurrentLSN(record.getSequence() + 1L);
            }
        }
    }
}
