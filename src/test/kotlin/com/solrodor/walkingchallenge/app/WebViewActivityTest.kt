/*
 * Drives WebViewActivity through its extras: Title, ContentUrl or ContentFile, and SuccessUrl.
 * open builds the intent, starts the activity through Host and may recreate it. It then settles
 * and returns the activity with its WebView. The tests check the loaded URL, then call the
 * WebViewClient's shouldOverrideUrlLoading directly to see which URLs finish the activity and with
 * what result.
 */
package com.solrodor.walkingchallenge.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.solrodor.helpers.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A web page shown in WebViewActivity; reaching the success URL closes it with RESULT_OK, Up with RESULT_CANCELED. */
class WebViewActivityTest : AppTestBase() {
    /** [turned]: recreated, as a turn of the device does. */
    private fun open(turned: Boolean = false, extras: Intent.() -> Unit): Pair<Activity, WebView> {
        val intent = Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java).apply(extras)
        // recreate() is applied to the controller before get(), so the activity returned is the
        // new instance, which must show the same page.
        val activity = Host.start(intent).let { if (turned) it.recreate() else it }.get()
        // A short settle lets the load reach the WebView shadow before lastLoadedUrl is read.
        Host.settle(200)
        return activity to activity.findViewById(R.id.webView)
    }

    @Test
    fun pageIsShownAfterATurnAndTheSuccessUrlClosesWithOk() {
        val page = backend.url() + "/trackers/fitbit/connected"
        val (activity, webView) = open(turned = true) {
            putExtra("Title", "Connect Fitbit"); putExtra("ContentUrl", page); putExtra("SuccessUrl", backend.url() + "/done")
        }
        assertEquals("Connect Fitbit", activity.title)
        assertEquals(page, shadowOf(webView).lastLoadedUrl)
        val client = shadowOf(webView).webViewClient
        // Any other URL returns false, so the WebView keeps loading it and the activity stays
        // open.
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, backend.url() + "/trackers/fitbit/authorize"))
        assertFalse(activity.isFinishing)
        // The success URL with a query appended still counts as reached: the client claims the
        // load, and the activity finishes with RESULT_OK.
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, backend.url() + "/done?status=ok"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun bundledFileIsShownAndUpClosesAsCancelled() {
        val (activity, webView) = open { putExtra("Title", "Terms"); putExtra("ContentFile", "terms.html") }
        // A ContentFile name is loaded from the app's bundled assets.
        assertEquals("file:///android_asset/terms.html", shadowOf(webView).lastLoadedUrl)
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
