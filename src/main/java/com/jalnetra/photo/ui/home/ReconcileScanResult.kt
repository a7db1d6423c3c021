/*
 * Reconciles stored media references against the URIs found by a scan. Before that, it records
 * environment diagnostics tagged with the scan id and the before_reconcile stage.
 */
package com.jalnetra.photo.ui.home

import android.app.Application
import com.jalnetra.photo.data.MediaScanDiagnostics
import com.jalnetra.photo.data.local.MediaReferenceDiagnostics
import com.jalnetra.photo.data.local.MediaReferenceReconcileResult

suspend fun MediaViewModel.reconcileScanResult(
    activeMediaUris: HashSet<String>,
    scanId: String,
): MediaReferenceReconcileResult {
    // Runs before reconcile so the snapshot shows the state before any references change.
    MediaReferenceDiagnostics.safely {
        MediaScanDiagnostics.environment(getApplication<Application>(), scanId, "before_reconcile")
    }
    // The scan id is also passed as diagnosticId, which ties the reconcile output to the earlier
    // diagnostics.
    return mediaReferenceReconciler.reconcile(activeMediaUris, diagnosticId = scanId)
}
