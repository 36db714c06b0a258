/*
 * Shows web content in a screen whose title and content come from intent extras, and returns an
 * activity result to the caller. The activity copies the extras into a nested fragment, which
 * loads either a URL or a bundled asset file. Navigating to a URL that starts with the success
 * prefix finishes with RESULT_OK, while the home button finishes with RESULT_CANCELED. The
 * fragment reads its fields only when its view is created, so they must be set before then.
 */
package com.solrodor.helpers

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.solrodor.devices.ConnectedDevice
import com.solrodor.walkingchallenge.app.ThemeableActivity
import com.tylertech.wellnesschallenge.R

class WebViewActivity : ThemeableActivity() {

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        setTitle(intent.getStringExtra("Title"))
        // A recreated activity hands its page settings to the fragment the system restored.
        val fragment = supportFragmentManager.findFragmentById(R.id.container) as? MainFragment ?: MainFragment()
        fragment.contentFile = intent.getStringExtra("ContentFile")
        fragment.contentUrl = intent.getStringExtra("ContentUrl")
        fragment.successUrl = intent.getStringExtra("SuccessUrl")
        fragment.sendEventOnPageLoaded = intent.getBooleanExtra("SendLoadEvent", false)
        // Add the fragment only on first creation: after recreation the restored fragment is
        // already in the container, and adding another would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.container, fragment).commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            android.R.id.home -> {
                // Treating up navigation as a cancel lets the caller tell it apart from reaching
                // the success URL.
                setResult(RESULT_CANCELED)
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    class MainFragment : Fragment() {
        var device: ConnectedDevice? = null
        var contentFile: String? = null
        var contentUrl: String? = null
        var successUrl: String? = null
        var sendEventOnPageLoaded = false
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val root = inflater.inflate(R.layout.fragment_terms_and_policy, container, false)
            val webView = root.findViewById<WebView>(R.id.webView)
            val webSettings = webView.getSettings()
            webSettings.setJavaScriptEnabled(true)
            webView.setWebViewClient(object : WebViewClient() {
                // Returning true keeps the WebView from loading the success page itself. Matching
                // is by prefix, so extra path or query text after the success URL still counts.
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    // Close with success once the success URL is reached
                    val success = successUrl
                    if (success != null && url.startsWith(success)) {
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                        return true
                    }
                    return false
                }
            })

            // Load content
            var url: String? = contentUrl
            if (url == null) {
                url = "file:///android_asset/$contentFile"
            }
            Log.v(TAG, "Loading URl $url")
            webView.loadUrl(url)
            return root
        }
    }

    companion object {
        protected var TAG = WebViewActivity::class.java.simpleName
    }
}
