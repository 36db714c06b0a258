/*
 * Starts the system chooser for a plain-text share on first creation only, then waits for its
 * result. Any result for REQUEST_SHARE, whatever its resultCode, opens NotifyShareCompleteActivity
 * and closes this screen with RESULT_OK.
 */
package com.solrodor.walkingchallenge.app.socialmedia

import android.content.Intent
import android.os.Bundle
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Builds the share for a Twitter or Facebook bonus from the launcher's extras (handle, hashtag, text,
 * social_media_type) or the scan screen's (twitterHandle, twitterHashtag, twitterText) and hands it to the system
 * share. When the share returns, NotifyShareCompleteActivity grants the recorded ticket code type and this screen
 * closes with RESULT_OK.
 */
class SocialMediaActivity : ThemeableActivity() {

    companion object {
        private const val REQUEST_SHARE = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Skipped when the activity is recreated, so a rotated screen does not open a second
        // chooser. The pending result still arrives through onActivityResult.
        if (savedInstanceState == null) {
            // Any other value, or no extra at all, means Twitter.
            val facebook = intent.getStringExtra("social_media_type") == "facebook"
            val share = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, shareText(facebook))
            }
            val title = if (facebook) "Share on Facebook" else "Share on Twitter"
            startActivityForResult(Intent.createChooser(share, title), REQUEST_SHARE)
        }
    }

    /**
     * Twitter: the text, then the handle as "@handle" and the hashtag as "#hashtag"; Facebook: the hashtag only.
     */
    private fun shareText(facebook: Boolean): String {
        // The launcher's key is read first and the scan screen's key only when it is absent, and
        // blank values count as missing. For example, "walk" becomes "#walk" and "#walk" stays as
        // it is.
        val hashtag = (intent.getStringExtra("hashtag") ?: intent.getStringExtra("twitterHashtag"))
            ?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("#")) it else "#$it" }
        if (facebook) {
            return hashtag ?: ""
        }
        val text = (intent.getStringExtra("text") ?: intent.getStringExtra("twitterText"))?.takeIf { it.isNotBlank() }
        val handle = (intent.getStringExtra("handle") ?: intent.getStringExtra("twitterHandle"))
            ?.takeIf { it.isNotBlank() }?.let { if (it.startsWith("@")) it else "@$it" }
        return listOfNotNull(text, handle, hashtag).joinToString(" ")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_SHARE) {
            startActivity(Intent(this, NotifyShareCompleteActivity::class.java))
            setResult(RESULT_OK)
            finish()
        }
    }
}
