/*
 * Replaces every local steps block with the server's list in one transaction. If that commits, it
 * goes on to fetch consolidated steps, and the final result is reported through
 * notifyRefreshFinished. If deleting or any insert fails, nothing is committed and the delegate
 * gets serviceFailed on the main thread.
 */
package com.solrodor.services.stepsblock

import android.util.Log

import com.solrodor.model.rest.RestStepsBlock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun saveRefreshedStepsBlocks(service: StepsBlockService, stepsBlocksList: RestStepsBlock.StepsBlockList) {
    var success = true
    val db = service.model.writableDatabase
    db.beginTransaction()

    // If deleteAll fails, the inserts still run, but the transaction is never marked successful,
    // so endTransaction rolls back the inserts as well.
    success = success && service.deleteAll()

    for (stepsBlock in stepsBlocksList.stepsBlocks!!) {
        Log.v(StepsBlockService.TAG, "Received steps block: start = ${stepsBlock.start}, count = ${stepsBlock.count}")
        // Blocks without a start are skipped, since fillLocalDate needs a start.
        if (stepsBlock.start == null) continue
        stepsBlock.fillLocalDate(stepsBlock.start!!)
        try {
            service.model.stepsBlockDao.create(stepsBlock)
        } catch (se: Exception) {
            Log.e(StepsBlockService.TAG, "Block could not be saved", se)
            success = false
            break
        }

    }

    if (success) {
        db.setTransactionSuccessful()
    }

    db.endTransaction()

    // The consolidated refresh only starts after a committed replace, so consolidated blocks are
    // written on top of the new rows.
    if (success) {
        service.refreshConsolidatedStepsFromServer { consolidatedSuccess ->
            GlobalScope.launch {
                notifyRefreshFinished(service, consolidatedSuccess)
            }
        }
    } else {
        withContext(Dispatchers.Main) {
            service.delegate?.serviceFailed(service, "Steps blocks could not be saved")
        }
    }
}
