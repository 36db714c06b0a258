/*
 * Application object that stores itself in a static field during construction, so
 * applicationContext() works anywhere in the process. At startup it initialises the Moko band
 * support and seeds bundled zip themes into the model. It then sets up Twitter login and starts
 * Airship only when a config is available.
 */
package com.solrodor.walkingchallenge.app

import android.app.Application
import android.content.Context
import android.util.Log
import com.fitpolo.support.MokoSupport
import com.solrodor.helpers.ZipThemeSeeder
import com.solrodor.services.AirshipService
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.urbanairship.UAirship

class MyApp : Application() {

    init {
        // Assigned at construction, before onCreate runs, so the applicationContext() calls inside
        // onCreate already succeed.
        instance = this
    }

    override fun onCreate() {
        super.onCreate()

        // Suppress the websocket debug info logging
        System.setProperty("log.tag.WebsocketService", "SUPPRESS")
        MokoSupport.getInstance().init(MyApp.applicationContext())
        ZipThemeSeeder(MyApp.applicationContext()).seedToModel()

        /* Twitter Log In */
        Twitter.initialize(TwitterConfig.Builder(this)
                .logger(DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(TwitterAuthConfig(KEY, SECRET))
                .debug(true)
                .build())

        /* Airship Notifications */
        val airshipConfig = AirshipService(MyApp.applicationContext()).airshipConfig
        // With no Airship config, push notifications are never started.
        if (airshipConfig != null) {
            UAirship.takeOff(this, AirshipService.getAirshipConfigOptions(airshipConfig), AirshipReadyCallback())
        }
    }

    companion object {
        private var instance: MyApp? = null
        /* Twitter Log In */
        private const val KEY = "YOUR_TWITTER_CONSUMER_KEY"
        private const val SECRET = "YOUR_TWITTER_CONSUMER_SECRET"

        /* Debug */
        var enableMockTracker = false

        /**
         * Throws NullPointerException if called before the Application object has been
         * constructed.
         */
        fun applicationContext() : Context {
            return instance!!.applicationContext
        }
    }
}
