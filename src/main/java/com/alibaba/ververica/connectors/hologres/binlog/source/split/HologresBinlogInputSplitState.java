/*
 * Tracks how far one binlog split has been read: the constructor copies the split's LSN and
 * snapshot flag, the setters advance them while records arrive, and toHologresBinlogInputSplit
 * builds a new split from the current values, keeping the shard id and start time of the original.
 */
package com.alibaba.ververica.connectors.hologres.binlog.source.split;

/** The progress of a {@link HologresBinlogInputSplit}: its LSN and whether its snapshot is read. */
public class HologresBinlogInputSplitState {

    /**
     * The split is kept only for its shard id and start time; its own LSN and snapshot flag are
     * never updated here.
     */
    private final HologresBinlogInputSplit split;
    private long currentLSN;
    private boolean currentSnapshotCompleted;

    public HologresBinlogInputSplitState(HologresBinlogInputSplit split) {
        this.split = split;
        this.currentLSN = split.getLsn();
        this.currentSnapshotCompleted = split.isSnapshotCompleted();
    }

    public void setCurrentLSN(long currentLSN) {
        this.currentLSN = currentLSN;
    }

    public void setCurrentSnapshotCompleted(boolean currentSnapshotCompleted) {
        this.currentSnapshotCompleted = currentSnapshotCompleted;
    }

    public HologresBinlogInputSplit toHologresBinlogInputSplit() {
        return new HologresBinlogInputSplit(
                split.getShardId(), currentLSN, split.getStartTimeInMs(), currentSnapshotCompleted);
    }
}
