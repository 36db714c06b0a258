/*
 * Keeps a local table of steps blocks in step with a REST server and answers step-count queries
 * over it. A block whose id is 0 counts as not yet uploaded: batchSyncUnsynchronizedStepsBlocks
 * finds such rows and posts them in batches, and createBatchOnServer writes the ids the server
 * returns back into them. Downloads go the other way. refreshStepsBlocksFromServer passes its list
 * to saveRefreshedStepsBlocks, which replaces the table and then calls
 * refreshConsolidatedStepsFromServer. collectMissingStepsFromServer sends a local step total and
 * merges the reply through CollectMissingStepsCallback. Results reach callers only through
 * delegate callbacks.
 */
package com.solrodor.services.stepsblock

import android.content.Context
import android.util.Log

import com.solrodor.helpers.DateHelpers
import com.solrodor.model.Attendance
import com.solrodor.model.Event
import com.solrodor.model.StepsBlock
import com.solrodor.model.rest.RestStepsBlock
import com.solrodor.model.rest.RestStepsBlockBatch
import com.solrodor.model.rest.RestStepsConsolidation
import com.solrodor.services.AbstractService
import com.j256.ormlite.stmt.SelectArg

import java.sql.SQLException
import java.sql.Timestamp
import java.util.Date
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.joda.time.DateTime

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class StepsBlockService(context: Context) : AbstractService(context) {

    val stepSumsByDay: StepSums?
        get() {
            // Sums the counts per localDate. Rows whose date or sum is null are skipped, and an
            // SQL error returns null instead of a partial map.
            val qb = model.stepsBlockDao.queryBuilder()
            //android sqlite allows a column not in group by if it's an aggregate, with undefined content though.
            qb.selectRaw("localDate,sum(count)")
                    .groupBy("localDate")
                    .orderBy("start", false)
            try {
                val rawResults = model.stepsBlockDao.queryRaw(qb.prepareStatementString(), *arrayOfNulls(0))
                val sums = StepSums()
                for (r in rawResults) {
                    val localDate = r[0]
                    val sum = r[1]
                    if (localDate == null || sum == null) continue
                    sums.put(LocalDate(r[0]), r[1].toInt())
                }
                return sums
            } catch (e: SQLException) {
                Log.e(TAG, "Set sum query error", e)
            }

            return null
        }

    /**
     * Selects blocks with id 0, the marker for rows the server has not yet stored. An SQL error
     * returns null, which the batch sync treats like an empty list.
     */
    private fun findUnsynchronizedStepsBlocks(): List<StepsBlock>? {
        var unsychedElements: List<StepsBlock>? = null
        val qb = model.stepsBlockDao.queryBuilder()
        val w = qb.where()
        try {
            w.eq("id", 0)
            unsychedElements = qb.query()
        } catch (se: SQLException) {
            Log.e(TAG, "findUnsychronizedStepsBlocks SQL error", se)
        }

        return unsychedElements
    }

    fun syncUnsynchronizedStepsBlocks() {
        batchSyncUnsynchronizedStepsBlocks(UPLOAD_BATCH_SIZE)
    }

    /**
     * Takes all locally persisted StepsBlock objects and sends them in batches to server
     * to persist in the database.
     */
    private fun batchSyncUnsynchronizedStepsBlocks(batchSize: Int) {
        Log.v(TAG, "batchSyncUnsynchronizedStepsBlocks(batchSize = $batchSize)")
        val unsynchedBlocks = findUnsynchronizedStepsBlocks()

        // With nothing to upload, the delegate still gets serviceFinished, so a caller waiting on
        // the sync is not left hanging.
        if (unsynchedBlocks == null || unsynchedBlocks.size == 0) {
            if (delegate != null) delegate!!.serviceFinished(this)
            return
        }

        Log.v(TAG, "Batch uploading unsynced steps blocks: ${unsynchedBlocks.size}, batchSize: $batchSize")
        // Example with 450 blocks and a batch size of 200: i takes the values 0, 200 and 400,
        // giving sublists [0,200), [200,400) and [400,450). These are three independent requests.
        for (i in unsynchedBlocks.indices step batchSize) {
            createBatchOnServer(unsynchedBlocks.subList(i, Math.min(unsynchedBlocks.size, i + batchSize)))
        }
    }

    /**
     * Takes StepsBlock object and persists it in the database. If it already exists, (finds block
     * that has the same start date stamp) it will modify it. If i doesn't exist it will create a new
     * one.
     */
    private fun findOrCreateStepsBlock(start: Date): StepsBlock? {
        // Looks up a block by its exact start. It creates and stores a new block carrying only
        // that start when none exists, and returns the single match when one exists. With two or
        // more matches it logs and returns null, so persistStepsBlock then writes nothing.
        var block: StepsBlock? = null
        val qb = model.stepsBlockDao.queryBuilder()
        val w = qb.where()

        try {
            w.eq("start", start)
            val results = qb.query()

            when (results.size) {
                0 -> {
                    block = StepsBlock()
                    block.start = start
                    Log.v(TAG, "creating new stepsblock for date " + start)
                    model.stepsBlockDao.create(block)
                }
                1 -> {
                    block = results[0]
                    Log.v(TAG, "updating existing stepsblock for date " + start)
                }
                else -> Log.wtf(TAG, "found more than one block in the db with start = " + start)
            }

        } catch (se: SQLException) {
            Log.e(TAG, "findOrCreateStepsBlock SQL error", se)
        }

        return block
    }

    fun findStepsBlockById(id: Int): StepsBlock? {
        // Returns the first block with this id, or null when none matches or the query fails. The
        // same holds for the start lookup below.
        var block: StepsBlock? = null
        val qb = model.stepsBlockDao.queryBuilder()
        val w = qb.where()

        try {
            w.eq("id", id)
            block = qb.queryForFirst()

        } catch (se: SQLException) {
            Log.e(TAG, "findStepsBlockById SQL error", se)
        }

        return block
    }

    fun findStepsBlockByStart(start: Date): StepsBlock? {
        var block: StepsBlock? = null
        val qb = model.stepsBlockDao.queryBuilder()
        val w = qb.where()

        try {
            w.eq("start", start)
            block = qb.queryForFirst()

        } catch (se: SQLException) {
            Log.e(TAG, "findStepsBlockByStart SQL error", se)
        }

        return block
    }

    /**
     * Posts StepsBlock object to server and updates it locally with the returned id.
     */
    @Deprecated("using createBatchOnServer instead")
    private fun createStepsBlockOnServer(stepsBlock: StepsBlock) {
        // On success, the server id is copied into the local row, so findUnsynchronizedStepsBlocks
        // no longer selects it.
        rest.restStepsBlock.create(RestStepsBlock.Wrapper(stepsBlock), object : Callback<RestStepsBlock.Wrapper> {
            override fun success(wrapper: RestStepsBlock.Wrapper, response: Response) {
                try {
                    stepsBlock.id = wrapper.getStepsBlock().id
                    model!!.stepsBlockDao.update(stepsBlock)
                    if (delegate != null) delegate!!.serviceFinished(this@StepsBlockService)
                } catch (se: SQLException) {
                    Log.e(TAG, "StepsBlock not updated in local DB", se)
                    if (delegate != null) delegate!!.serviceFailed(this@StepsBlockService, "StepsBlock sync succeeded on server, but failed to update locally")
                }

            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "REST call failed for createStepsBlockOnServer: ", retrofitError)
                if (delegate != null) delegate!!.serviceFailed(this@StepsBlockService, "StepsBlock sync failed")
            }
        })
    }

    private fun createBatchOnServer(batch: List<StepsBlock>) {
        Log.v(TAG, "createBatchOnServer(batch = " + batch.size + ")")

        // The response is paired with the request by position, so the block at index i in the
        // response gives its id to batch[i].
        rest.restStepsBlockBatch.create(RestStepsBlockBatch.Wrapper(batch), object : Callback<RestStepsBlockBatch.ResponseWrapper> {
            override fun success(wrapper: RestStepsBlockBatch.ResponseWrapper, response: Response) {
                val stepsBlockCollections = wrapper.stepsBlockCollections
                // Any mismatch is only logged; the ids are copied either way.
                sanityCheck(batch, stepsBlockCollections)

                Log.v(TAG, "Batch upload success, response stepsblocks: " + stepsBlockCollections.size)

                // Iterate through the set of steps blocks, setting their ids to those returned from the server
                for (i in stepsBlockCollections.indices) {
                    val inBlock = batch[i]
                    val outBlock = stepsBlockCollections[i]

                    inBlock.id = outBlock.id
                    model!!.stepsBlockDao.update(inBlock)
                }

                // serviceFinished fires once for each successful batch, so a sync split into three
                // batches can report finished three times.
                if (delegate != null) delegate!!.serviceFinished(this@StepsBlockService)
            }

            override fun failure(error: RetrofitError) {
                Log.e(TAG, "REST call failed for createBatchOnServer: ", error)
                if (delegate != null) delegate!!.serviceFailed(this@StepsBlockService, "StepsBlock batch sync failed")
            }
        })
    }

    /**
     * Compares count and start at each index. A size mismatch logs once and skips the per-element
     * checks.
     */
    private fun sanityCheck(inList: List<StepsBlock>, outList: List<StepsBlock>) {
        if (inList.size != outList.size) {
            Log.wtf(TAG, "in and out lists are not the same size")
            return
        }

        var i = 0
        while (i < inList.size) {
            val inb = inList[i]
            val outb = outList[i]

            if (inb.count != outb.count) {
                Log.wtf(TAG, "count mismatch at $i")
            }

            if (inb.start != outb.start) {
                Log.wtf(TAG, "start mismatch at $i, ${inb.start} != ${outb.start}")
            }
            i++
        }
    }

    /**
     * Retrieves StepsBlock array from server and saves locally.
     */
    fun refreshStepsBlocksFromServer(consolidated: Boolean) {
        // With consolidated true, UNCONSOLIDATED_DAYS (3) is sent; otherwise null is sent. The
        // device's default time zone id is sent in both cases.
        rest.restStepsBlock.get(if (consolidated) UNCONSOLIDATED_DAYS else null, TimeZone.getDefault().id, object : Callback<RestStepsBlock.StepsBlockList> {
            override fun success(stepsBlockList: RestStepsBlock.StepsBlockList, response: Response) {
                // The response is saved on a background thread, away from the callback thread.
                GlobalScope.launch(Dispatchers.IO) {
                    saveRefreshedStepsBlocks(this@StepsBlockService, stepsBlockList)
                }
            }

            override fun failure(retrofitError: RetrofitError) {
                Log.e(TAG, "steps blocks could not be retrieved from the server")
                delegate?.serviceFailed(this@StepsBlockService, "Steps blocks could not be retrieved from the server")
            }
        })
    }

    fun collectMissingStepsFromServer(from: Date) {
        Log.v(TAG, "collectMissingStepsBlocksFromServer(from = $from)")
        // Progress 10 is reported before the local count. CollectMissingStepsCallback reports 30
        // once the reply arrives.
        delegate?.serviceProgress(this, 10)
        // The local sum of steps from `from` up to now goes with the request. An SQLException from
        // this count propagates to the caller, and then no request is made.
        val reference = countStepsBetween(from, Date())
        Log.v(TAG, "reference = $reference")
        rest.restStepsBlock.getMissing(from, reference, TimeZone.getDefault().id, CollectMissingStepsCallback(this))
    }


    /**
     * Returns the total sum of all the steps in the database.
     */
    fun countSteps(syncedOnly: Boolean, unsynchedOnly: Boolean = false): Long? {
        // Starts at 0, so an empty selection, where SQL sum gives null, returns 0. An SQL error
        // returns null.
        var count: Long? = 0L
        val qb = model.stepsBlockDao.queryBuilder()
        qb.selectRaw("sum(count)")

        try {
            // syncedOnly limits the sum to uploaded rows (id not 0). unsynchedOnly limits it to
            // rows with id 0.
            if (syncedOnly) qb.where().ne("id", 0)
            if (unsynchedOnly) qb.where().eq("id", 0)

            val statement = qb.prepareStatementString()
            Log.v(TAG, "statement $statement")

            val results = model.stepsBlockDao.queryRaw(statement, *arrayOfNulls(0))
            if (results != null) {
                val r = results.firstResult
                if (r != null && r.size != 0 && r[0] != null) {
                    count = java.lang.Long.valueOf(r[0])
                }
            }

        } catch (se: SQLException) {
            Log.e(TAG, "steps blocks count query error", se)
            count = null
        }

        return count
    }

    /**
     * Returns the number of steps blocks in the database.
     */
    fun countStepsBlocks(): Long? {
        // Counts rows. It returns 0 when the result has no usable value and null on an SQL error.
        var count: Long? = 0L
        val qb = model.stepsBlockDao.queryBuilder()
        qb.selectRaw("count()")

        try {
            val statement = qb.prepareStatementString()
            Log.v(TAG, "statement $statement")

            val results = model.stepsBlockDao.queryRaw(statement, *arrayOfNulls(0))
            if (results != null) {
                val r = results.firstResult
                if (r != null && r.size != 0 && r[0] != null) count = java.lang.Long.valueOf(r[0])
            }
        } catch (se: SQLException) {
            Log.e(TAG, "steps blocks count query error", se)
            count = null
        }

        return count
    }

    fun createBoostStepsBlock(booster: Int, ref: String) {
        val stepsBlock = StepsBlock()
        // Id 0 marks the boost as not yet uploaded, so the next batch sync sends it.
        stepsBlock.id = 0
        // Math.random() * 998 truncates to 0..997, and adding 1 gives an offset of 1..998 ms after
        // now. This makes it unlikely that two boosts share a start, which the start-based lookups
        // use as a key.
        stepsBlock.start = DateHelpers.addMilliSeconds(Date(), (Math.random() * 998).toLong() + 1)
        stepsBlock.count = booster
        stepsBlock.sourceRef = ref
        // A duration of -1 leaves the boost out of countStepsForDayUpTo and countStepsBetween,
        // since both require duration >= 0.
        stepsBlock.duration = -1

        try {
            model!!.stepsBlockDao.create(stepsBlock)
            Log.d(TAG, "createBoostStepsBlock(booster: $booster, ref: $ref")
        } catch (e: SQLException) {
            Log.e(TAG, "Boost could not be saved", e)
        }

    }

    fun deleteAll(): Boolean {
        val dao = model.stepsBlockDao
        val qb = dao.deleteBuilder()

        // Returns true only if the delete statement ran without an SQLException.
        // saveRefreshedStepsBlocks relies on this result to decide whether to commit.
        var success = false
        try {
            dao.delete(qb.prepare())
            success = true
        } catch (se: SQLException) {
            Log.e(TAG, "StepsBlocks delete all error", se)
        }

        return success
    }

    /**
     * Count all steps of the given day up to the given time
     */
    @Throws(SQLException::class)
    fun countStepsForDayUpTo(start: Date, positiveOnly: Boolean): Int {
        val queryQb = model.stepsBlockDao.queryBuilder()
        queryQb.selectRaw("sum(count)")
        // The two SelectArg placeholders are bound in order. The first (start < ?) gets the given
        // time and the second (start >= ?) gets the day boundary from DateHelpers.startOfDay.
        val queryWhere = queryQb.where().lt("start", SelectArg()).and().ge("start", SelectArg()).and().ge("duration", 0)

        if (positiveOnly)
            // positiveOnly also drops blocks with zero or negative counts from the sum.
            queryWhere.and().gt("count", 0)

        val statement = queryQb.prepareStatementString()
        Log.v(TAG, "statement $statement")
        // Both bounds are passed as java.sql.Timestamp strings to match the placeholders in the
        // raw query.
        val queryStart = Timestamp(start.time).toString()
        val queryEnd = Timestamp(DateHelpers.startOfDay(start, 0).time).toString()
        val result = model.stepsBlockDao.queryRaw(statement, queryStart, queryEnd)

        val r = result.firstResult
        if (r != null && r.size != 0 && r[0] != null) {
            val sum = Integer.parseInt(r[0])
            Log.v(TAG, "countStepsForDayUpTo: $start = $sum")
            return sum
        } else {
            Log.v(TAG, "countStepsForDayUpTo: $start returned nothing")
            // A null sum, meaning no matching rows, comes back as 0 rather than as an error.
            return 0

        }
    }

    /**
     * Count all steps from between start and end.
     */
    @Throws(SQLException::class)
    private fun countStepsBetween(start: Date, end: Date): Int {
        val queryQb = model.stepsBlockDao.queryBuilder()
        queryQb.selectRaw("sum(count)")
        // Covers the half-open range start <= block start < end, and only blocks with a
        // non-negative duration.
        queryQb.where().lt("start", SelectArg()).and().ge("start", SelectArg()).and().ge("duration", 0)

        val statement = queryQb.prepareStatementString()
        Log.v(TAG, "statement $statement")
        // end is bound first because the lt placeholder comes first in the where clause.
        val queryStart = Timestamp(end.time).toString()
        val queryEnd = Timestamp(start.time).toString()
        val result = model.stepsBlockDao.queryRaw(statement, queryStart, queryEnd)

        val r = result.firstResult
        if (r != null && r.size != 0 && r[0] != null) {
            val sum = Integer.parseInt(r[0])
            Log.v(TAG, "countStepsBetween:  $sum")
            return sum
        } else {
            Log.v(TAG, "countStepsBetween: $start returned nothing")
            return 0

        }
    }

    @Throws(SQLException::class)
    fun findMostRecentStepsBlockFor(start: Date?): StepsBlock? {
        val queryQb = model.stepsBlockDao.queryBuilder()
        // Sorting by start descending with limit 1 gives the latest block. With a date, only
        // blocks from the start of that date's day onward are considered.
        queryQb.orderBy("start", false)
        queryQb.limit(1L)
        if (start != null) {
            queryQb.where().ge("start", DateHelpers.startOfDay(start, 0))
        }

        val result = queryQb.query()
        if (result.size > 0) {
            val block = result[0]
            Log.v(TAG, "mostRecentStepsBlock: start = " + block.start + ", count = " + block.count + ", duration = " + block.duration)
            return block
        }
        Log.v(TAG, "mostRecentStepsBlock not found")
        return null
    }

    @Throws(SQLException::class)
    fun persistStepsBlock(start: Date, count: Int, duration: Int, allowZero: Boolean, id: Int = 0) {
        Log.v(TAG, "persistStepsBlock start = " + start + ", count= " + count + ", duration = " + duration)

        // Zero counts are dropped unless allowZero is set. The consolidated refresh always sets
        // it.
        if (!allowZero && count == 0) {
            Log.v(TAG, "count is 0, skipping persist")
            return
        }

        val block = findOrCreateStepsBlock(start)
        if (block != null) {
            block.count = count
            block.duration = duration
            // count, duration and id are all overwritten. The default id of 0 marks the block as
            // unsynced again, even if it had a server id.
            block.id = id
            model.stepsBlockDao.update(block)
        }
    }

    /**
     * Fairly distributes sensor steps over the events first day sessions.
     */
    @Throws(SQLException::class)
    fun persistStepsBlockFairly(start: Date, count: Int, duration: Int, allowZero: Boolean, attendance: Attendance) {
        val event = attendance.event
        if (event != null) {
            // check if first day
            if (event.isInFirstDay(start)) {
                Log.v(TAG, "first day block")

                // Example: 1000 steps with an allowed maximum of 600 gives 600 steps on the event
                // day and 400 steps to the previous day.
                val countOnEventDay = determineFairCount(count, start, event)
                val prevDayCount = (count - countOnEventDay)

                if (prevDayCount > 0) {
                    // attribute prev day with total minus day attributable to event day
                    // put block at 1 sec before event start date
                    val date = DateTime(event.eventStart).minusSeconds(1).toDate()
                    // The duration is split in proportion to the steps. With duration 300, the
                    // previous day gets 300 * 400 / 1000 = 120 (long division) and the event day
                    // gets 180.
                    val averageDuration = duration * prevDayCount / count
                    persistStepsBlock(date, prevDayCount.toInt(), averageDuration.toInt(), allowZero)
                }

                // save event day
                val eventDuration = if (prevDayCount > 0) duration * countOnEventDay / count else duration.toLong()
                persistStepsBlock(start, countOnEventDay.toInt(), eventDuration.toInt(), allowZero)
            } else {
                // not first day
                // just persist
                Log.v(TAG, "not first day block, persisting as one")
                persistStepsBlock(start, count, duration, allowZero)
            }
        }
    }

    /**
     * Caps the count at event.maxAllowedStepCount for that start. Counts at or below the cap are
     * returned unchanged.
     */
    private fun determineFairCount(stepCount: Int, start: Date, event: Event): Long {
        val maxAllowedStepCount = event.maxAllowedStepCount(start)
        return if (stepCount <= maxAllowedStepCount) stepCount.toLong() else maxAllowedStepCount
    }

    /**
     * Retrieves consolidated steps from server and saves them locally as day-long blocks.
     */
    internal fun refreshConsolidatedStepsFromServer(completion: (Boolean) -> Unit) {
        rest.restStepsConsolidation.get(UNCONSOLIDATED_DAYS, TimeZone.getDefault().id,
                object : Callback<RestStepsConsolidation.StepsConsolidationList> {
                    override fun success(stepsConsolidationList: RestStepsConsolidation.StepsConsolidationList, response: Response) {
                        try {
                            var total = 0
                            for (cs in stepsConsolidationList.stepsConsolidations!!) {
                                // Each consolidated day is stored as a block with duration
                                // ONE_DAY. Its id comes from the current millis modulo
                                // Integer.MAX_VALUE, which is nonzero except at exact multiples,
                                // so these blocks are normally not picked up for upload.
                                persistStepsBlock(cs.date!!, cs.count!!, ONE_DAY, true, (System.currentTimeMillis() % Integer.MAX_VALUE).toInt())
                                total += cs.count!!
                            }
                            Log.v(TAG, "Total count of consolidated steps added is $total")
                            completion(true)

                        } catch (se: SQLException) {
                            Log.e(TAG, "An error occurred while saving consolidated steps: ${se.message}")
                            completion(false)
                        }

                    }

                    override fun failure(retrofitError: RetrofitError) {
                        // A failed REST call and a failed save both end in completion(false).
                        // saveRefreshedStepsBlocks turns that into serviceFailed on the main
                        // thread.
                        completion(false)
                    }
                })
    }

    companion object {
        internal val TAG = StepsBlockService::class.java.simpleName
        /**
         * UPLOAD_BATCH_SIZE caps how many blocks go into one batch request. UNCONSOLIDATED_DAYS is
         * the day count sent with the steps and consolidation requests, and ONE_DAY (86400, the
         * seconds in a day) is the duration given to consolidated blocks.
         */
        const val UPLOAD_BATCH_SIZE = 200 // Max batch size
        const val UNCONSOLIDATED_DAYS = 3
        const val ONE_DAY = 86400
    }

}
