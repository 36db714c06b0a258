/*
 * A lazy, process-wide singleton that owns the database helper and the REST holder. reset tears it
 * down so the next access builds both again.
 */
package com.solrodor.model

import android.content.Context
import com.solrodor.model.rest.RestModel

/**
 * Holds the shared database helper and the REST holder for the backend chosen in
 * HekaBackend.DEFAULT.
 */
class ModelManager private constructor(context: Context) {

    val model: HekaModel = HekaModel(context)

    /**
     * Built from DEFAULT once, when the instance is made; a later change of DEFAULT has no effect
     * until refreshRestModel is called.
     */
    var rest: RestModel = RestModel(HekaBackend.DEFAULT.url)
        private set

    /**
     * Rebuilds the REST holder, so a change of HekaBackend.DEFAULT takes effect.
     */
    fun refreshRestModel() {
        rest = RestModel(HekaBackend.DEFAULT.url)
    }

    companion object {
        private var instance: ModelManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(ctx: Context): ModelManager {
            // applicationContext keeps the singleton from holding on to an Activity. @Synchronized
            // makes concurrent first calls share one instance.
            return instance ?: ModelManager(ctx.applicationContext).also { instance = it }
        }

        /**
         * Closes the database helper and drops the instance; the next getInstance starts afresh.
         */
        @JvmStatic
        @Synchronized
        fun reset() {
            instance?.model?.close()
            instance = null
        }
    }
}
