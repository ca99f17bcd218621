/*
 * Keeps the portal publish lock alive by renewing its heartbeat through the injected
 * PublishPortalsLockService. Heartbeat observer ticks renew it every time. Record sync callbacks
 * renew it only when the replica load was caused by an import or a forced import sync.
 */
package com.torneno.portaldesigner.ix;

import com.torneno.ix.IxHeartbeatObserver;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;
import com.torneno.record.data.recordloaders.ReplicaLoadContext;
import com.torneno.record.data.recordloaders.ReplicaLoadResult;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.replica.RecordSyncObserver;
import com.torneno.record.service.ReplicaLoadCause;

public class PortalPublishIxObserver implements IxHeartbeatObserver, RecordSyncObserver {
    private PublishPortalsLockService lockService;

    public PortalPublishIxObserver(PublishPortalsLockService lockService) {
        this.lockService = lockService;
    }

    /**
     * Update the heartbeat of the publish lock.
     */
    @Override
    public void observe() {
        updateHeartbeatForLock();
    }

    /**
     * Triggered on record data sync.
     * Only updates the lock heartbeat when the sync was caused by an import.
     */
    @Override
    public void onRecordSync(SupportsReadOnlyReplicatedRecordType recordType, ReplicaLoadResult replicaLoadResult,
            ReplicaLoadContext context) {
        ReplicaLoadCause cause = context.getReplicaLoadCause();
        // Comparing from the constant side means a null cause matches neither value and leaves the
        // heartbeat untouched.
        if (ReplicaLoadCause.IMPORT.equals(cause) || ReplicaLoadCause.IMPORT_FORCED_SYNC.equals(cause)) {
            updateHeartbeatForLock();
        }
    }

    private void updateHeartbeatForLock() {
        lockService.updateHeartbeat();
    }
}
