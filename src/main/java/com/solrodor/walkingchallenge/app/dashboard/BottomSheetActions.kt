/*
 * Three function objects, each starting one AppFeatureLauncher flow: Twitter, Facebook, or social
 * connect.
 */
package com.solrodor.walkingchallenge.app.dashboard

import androidx.appcompat.app.AppCompatActivity
import com.solrodor.helpers.AppFeatureLauncher

/**
 * The features sheet's actions that run once the online check passes. Each launches from the
 * activity hosting the sheet, so the launch's result comes back to that activity.
 */
class TweetAction(private val sheet: BottomSheet) : () -> Unit {
    override fun invoke() {
        // requireActivity throws if the sheet is detached, and the cast requires its host to be an
        // AppCompatActivity.
        AppFeatureLauncher(sheet.requireActivity() as AppCompatActivity).launchTwitterActivity()
    }
}

class FacebookAction(private val sheet: BottomSheet) : () -> Unit {
    override fun invoke() {
        AppFeatureLauncher(sheet.requireActivity() as AppCompatActivity).launchFacebookActivity()
    }
}

class ConnectAction(private val sheet: BottomSheet) : () -> Unit {
    override fun invoke() {
        AppFeatureLauncher(sheet.requireActivity() as AppCompatActivity).launchSocialConnectActivity()
    }
}
