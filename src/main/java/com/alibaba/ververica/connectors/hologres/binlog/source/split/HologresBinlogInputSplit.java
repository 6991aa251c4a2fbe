/*
 * Immutable read position of one binlog shard: the shard id, an LSN, a fallback start time and
 * whether its snapshot is done. The example builds one split per shard and gets new ones back from
 * snapshotState, printing them through toString.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

import java.io.Serializable;

import org.apache.flink.api.connector.source.SourceSplit;

/** A shard of a hologres binlog table; the shard id is the split id. */
public class HologresBinlogInputSplit implements SourceSplit, Serializable {

    private final String shardId;
    /** The LSN to read on from; 0 or less when there is none. */
    private final long lsn;
    /** Where to start when there is no LSN. */
    private final long startTimeInMs;
    /**
     * False means the shard's snapshot has not been read yet. The example sets it false only for
     * INITIAL.
     */
    private final boolean snapshotCompleted;

    public HologresBinlogInputSplit(
            String shardId, long lsn, long startTimeInMs, boolean snapshotCompleted) {
        this.shardId = shardId;
        this.lsn = lsn;
        this.startTimeInMs = startTimeInMs;
        this.snapshotCompleted = snapshotCompleted;
    }

    @Override
    public String splitId() {
        return shardId;
    }

    public String getShardId() {
        return shardId;
    }

    public long getLsn() {
        return lsn;
    }

    public long getStartTimeInMs() {
        return startTimeInMs;
    }

    public boolean isSnapshotCompleted() {
        return snapshotCompleted;
    }

    @Override
    public String toString() {
        return "HologresBinlogInputSplit{shardId="
                + shardId
                + ", lsn="
                + lsn
                + ", startTimeInMs="
                + startTimeInMs
                + ", snapshotCompleted="
                + snapshotCompleted
                + '}';
    }
}
