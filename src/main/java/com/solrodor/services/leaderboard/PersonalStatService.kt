/*
 * Holds one local PersonalStat record and refreshes it from the server. getCurrent returns the
 * first stored row, or null when the table is empty. download fetches the server copy
 * asynchronously and swaps it in by deleting the current row and creating the new one inside a
 * single transaction. It then reports the outcome through its completion callback, passing true
 * only after a stored replacement and false otherwise.
 */
package com.solrodor.services.leaderboard

import android.content.Context
import android.util.Log

import com.solrodor.model.PersonalStat
import com.solrodor.model.rest.RestPersonalStat
import com.solrodor.services.AbstractService
import com.solrodor.walkingchallenge.app.MyApp

import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

/**
 * With no context given, the application context from MyApp is used.
 */
class PersonalStatService(context: Context = MyApp.applicationContext()) : AbstractService(context) {

    fun getCurrent(): PersonalStat? {
        return model.getPersonalStatDao().queryForAll().firstOrNull()
    }

    fun download(completion: (PersonalStatService, Boolean) -> Unit) {
        rest.getRestPersonalStat().get(object : Callback<RestPersonalStat.PersonalStats> {
            override fun success(wrapper: RestPersonalStat.PersonalStats?, response: Response?) {
                if (wrapper != null) {
                    val db = model.getWritableDatabase()
                    db.beginTransaction()
                    // The old row is removed before the new one is created, so at most the one
                    // downloaded record remains after the commit.
                    val currentStats = getCurrent()
                    if (currentStats != null) {
                        model.getPersonalStatDao().delete(currentStats)
                    }
                    model.getPersonalStatDao().create(wrapper.personalStats)
                    db.setTransactionSuccessful()
                    db.endTransaction()
                    completion(this@PersonalStatService, true)
                } else {
                    // An empty body changes nothing.
                    completion(this@PersonalStatService, false)
                }
            }

            override fun failure(error: RetrofitError?) {
                Log.e(TAG, "PersonalStat download failed", error)
                // A failed request leaves the stored record untouched and still calls completion,
                // with false.
                completion(this@PersonalStatService, false)
            }
        })
    }

    companion object {
        private var TAG = RestPersonalStat.PersonalStats::class.java.simpleName
    }
}
