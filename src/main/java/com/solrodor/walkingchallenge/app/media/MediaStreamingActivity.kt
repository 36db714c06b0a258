/*
 * Resolves the ticket code for the intent's feature, shows its label and description, and streams
 * its url in a VideoView with media controls. verifyTicket runs on each start.
 */
package com.solrodor.walkingchallenge.app.media

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.activity.viewModels
import androidx.fragment.app.FragmentActivity
import com.solrodor.helpers.AppFeature
import com.solrodor.helpers.AppFeatureManager
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.RequiresTicketCode
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * Plays the media (the url) of the ticket code of the `feature` extra (MEDIA1..MEDIA12) and grants its ticket when
 * playback completes.
 */
class MediaStreamingActivity : ThemeableActivity(), AppFeatureManager, RequiresTicketCode {

    override var okDialog: Dialogs.OkDialog? = null
    override var errorDialog: Dialogs.ErrorDialog? = null
    override val fragmentActivity: FragmentActivity?
        get() = this
    override val viewModel: MediaStreamingViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_streaming)

        val feature = intent.getSerializableExtra("feature") as? AppFeature
        // Looked up only while the view model holds no ticket code, so a code already stored is
        // reused.
        if (viewModel.ticketCode == null) {
            viewModel.ticketCode = feature?.let { getEnabledFeatures()[it]?.invoke() }
        }
        val ticketCode = viewModel.ticketCode
        ticketCode?.label?.let { title = it }
        // Set even when null, which leaves the description empty.
        findViewById<TextView>(R.id.descr).text = ticketCode?.descr

        val videoView = findViewById<VideoView>(R.id.videoView)
        // Without a url the video view is left unconfigured, and nothing plays or gets granted.
        ticketCode?.url?.let { url ->
            videoView.setMediaController(MediaController(this).also { it.setAnchorView(videoView) })
            // Fires on each completion, so playing to the end again calls grantTicket again with
            // the same code.
            videoView.setOnCompletionListener { grantTicket(ticketCode.code) }
            videoView.setVideoURI(Uri.parse(url))
            // VideoView defers this start until the stream is prepared.
            videoView.start()
        }
    }

    override fun onStart() {
        super.onStart()
        verifyTicket()
    }
}
