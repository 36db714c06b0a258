/*
 * Merges steps blocks that the server returns for a missing-steps request into the local table.
 * The work runs in a coroutine on Dispatchers.IO inside one database transaction. A block whose id
 * matches a local row updates that row, and any other block is inserted unless a row with the same
 * start already exists. The first exception stops the loop, and the transaction is then rolled
 * back. The delegate gets progress 30 first, then either serviceFinished or serviceFailed.
 */
package com.solrodor.services.stepsblock

import android.util.Log

import com.solrodor.model.rest.RestStepsBlock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * Callback for fetching missing steps from server
 */
class CollectMissingStepsCallback(private val service: StepsBlockService) : Callback<RestStepsBlock.StepsBlockList> {

    override fun success(stepsBlocksList: RestStepsBlock.StepsBlockList, response: Response) {
        GlobalScope.launch(Dispatchers.IO) {
            service.delegate?.serviceProgress(service, 30)
            var success = true
            val db = service.model.writableDatabase
            db.enableWriteAheadLogging()
            db.beginTransaction()

            // A null stepsBlocks list throws here, inside the coroutine and before the transaction
            // has been marked successful.
            for (stepsBlock in stepsBlocksList.stepsBlocks!!) {
                Log.v(StepsBlockService.TAG, "Collected steps block: {start: ${stepsBlock.start}, count: ${stepsBlock.count}, duration: ${stepsBlock.duration}, id: ${stepsBlock.id})}")
                // Blocks without a start are skipped, because both the start lookup and
                // fillLocalDate need a start.
                if (stepsBlock.start == null) continue
                try {
                    // An id match takes priority. A start match only stops a duplicate insert and
                    // never updates the row it finds.
                    val existing = service.findStepsBlockById(stepsBlock.id)
                    if (existing != null) {
                        existing.start = stepsBlock.start
                        stepsBlock.fillLocalDate(stepsBlock.start!!)
                        existing.count = stepsBlock.count
                        existing.duration = stepsBlock.duration
                        service.model.stepsBlockDao.update(existing)
                    } else if (service.findStepsBlockByStart(stepsBlock.start!!) == null) {
                        Log.v(StepsBlockService.TAG, "Creating new block")
                        stepsBlock.fillLocalDate(stepsBlock.start!!)
                        service.model.stepsBlockDao.create(stepsBlock)
                    }
                } catch (se: Exception) {
                    Log.e(StepsBlockService.TAG, "Block could not be saved", se)
                    success = false
                    // Stops at the first failed block, so no later block is attempted in the
                    // transaction that will be rolled back.
                    break
                }

            }

            if (success) {
                db.setTransactionSuccessful()
            }

            // When setTransactionSuccessful was not called, endTransaction rolls back every update
            // and insert made in this loop.
            db.endTransaction()

            if (success) {
                // Delegate callbacks run on the background thread here, not on the main thread.
                service.delegate?.serviceFinished(service)
            } else {
                service.delegate?.serviceFailed(service, "Steps blocks could not be saved")
            }
        }
    }

    /**
     * A failed fetch reports serviceFailed directly on Retrofit's callback thread, without
     * touching the database.
     */
    override fun failure(retrofitError: RetrofitError) {
        Log.e(StepsBlockService.TAG, "steps blocks could not be retrieved from the server")
        service.delegate?.serviceFailed(service, "Steps blocks could not be retrieved from the server")
    }
}
