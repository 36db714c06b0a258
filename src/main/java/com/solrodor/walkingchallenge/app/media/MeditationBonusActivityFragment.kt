/*
 * Plays one bundled meditation track, lets the user seek only within the part already heard, and
 * grants a bonus ticket when playback completes. onCreateView inflates the layout, applies theme
 * branding, wires the buttons and seek bar, and then builds a MediaPlayerHolder with a
 * PlaybackListener. onStart loads the media and checks the theme's ticket code up front.
 * PlaybackListener and the seek bar listener share maxPosition and mUserIsSeeking to cap seeking.
 * On completion the ticket code is analyzed again: Regular and Media types create a ticket for the
 * current user's active attendance and show a dialog, and Error shows an error dialog.
 */
package com.solrodor.walkingchallenge.app.media

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import com.solrodor.helpers.Dialogs
import com.solrodor.helpers.disable
import com.solrodor.helpers.enable
import com.solrodor.model.TicketCode
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.ThemeService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.ticket.TicketService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment

class MeditationBonusActivityFragment : ThemeableFragment() {

    /**
     * Set in initializePlaybackController, which onCreateView runs before onStart, so the !! uses
     * in onStart and onStop rely on that order.
     */
    private var mPlayerAdapter: PlayerAdapter? = null
    /**
     * True from touch start to touch stop on the seek bar. While it is true, onPositionChanged
     * neither advances maxPosition nor moves the thumb, so playback updates don't fight the user's
     * drag.
     */
    private var mUserIsSeeking = false
    /**
     * Furthest position reported by playback so far, in the same units as the seek bar max. It
     * only grows, and onStopTrackingTouch clamps any seek beyond it back to it.
     */
    private var maxPosition = 0
    private var playButton: ImageButton? = null
    private var pauseButton: ImageButton? = null
    private var rewindButton: ImageButton? = null
    /**
     * Assigned in initializeUI; initializeSeekbar attaches no listener if this is still null, so
     * initializeUI must run first.
     */
    var mSeekbarAudio: SeekBar? = null
    var textViewSeekStart: TextView? = null
    var textViewSeekEnd: TextView? = null

    /**
     * Receives duration, position, state and completion callbacks from the MediaPlayerHolder it is
     * registered with in initializePlaybackController.
     */
    inner class PlaybackListener : PlaybackInfoListener() {

        private var audioDuration: Int = 0
        override fun onDurationChanged(duration: Int) {
            // Sizing the seek bar to the duration lets playback positions be used directly as
            // progress values.
            mSeekbarAudio?.max = duration
            audioDuration = duration
            Log.d(TAG, String.format("setPlaybackDuration: setMax(%d)", duration))
        }

        override fun onPositionChanged(position: Int) {
            if (!mUserIsSeeking) {
                // Remember the furthest point reached so the user can't seek past it
                if (position > maxPosition) {
                    maxPosition = position
                }
                // Posted through the activity's UI thread, so the thread the callback runs on
                // doesn't matter; with no activity attached, the update is skipped.
                activity?.runOnUiThread( { mSeekbarAudio?.progress = position })
                Log.d(TAG, String.format("setPlaybackPosition: setProgress(%d)", position))


            }
        }

        override fun onStateChanged(state: Int) {
            onLogUpdated(String.format("onStateChanged(%s)", PlaybackInfoListener.convertStateToString(state)))
        }

        /**
         * This is the only caller of grantTicket, so a ticket is offered only when playback
         * reports completion.
         */
        override fun onPlaybackCompleted() {
            Log.v(TAG, "Playback complete")
            grantTicket()
        }

        /**
         * Splits a seconds count into zero-padded minutes and seconds: 125 gives 02:05. Minutes
         * are not capped at 59, so 3725 gives 62:05.
         */
        fun secondsDisplay(seconds: Int): String {
            val remainingSeconds = seconds % 60
            val min = seconds / 60
            return String.format("%02d:%02d", min, remainingSeconds)
        }

    }

    companion object {
        private val TAG = MeditationBonusActivityFragment::class.java.simpleName

        /**
         * Raw audio resource passed to loadMedia on every onStart.
         */
        const val MEDIA_RES_ID = R.raw.meditation_media
    }


    /**
     * Order matters here: initializeUI finds the seek bar before initializeSeekbar attaches its
     * listener to it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_meditation_bonus_activity, container, false)
        handleBranding(root)

        Log.d(TAG, "INSIDE ON CREATE")
        textViewSeekStart = root.findViewById(R.id.textViewSeekStart)
        textViewSeekEnd = root.findViewById(R.id.textViewSeekEnd)
        initializeUI(root)
        initializeSeekbar()
        initializePlaybackController()
        Log.d(TAG, "onCreate: finished")
        return root
    }

    override fun onStart() {
        super.onStart()
        // Media is loaded on every start, because onStop may have released the player.
        // verifyTicket then shows a warning early if the ticket code analyzes as an error.
        mPlayerAdapter!!.loadMedia(MEDIA_RES_ID)
        Log.d(TAG, "onStart: create MediaPlayer")
        verifyTicket()
    }

    override fun onStop() {
        super.onStop()
        // A player that is still playing is kept through stop, so the audio keeps running.
        // Otherwise it is released here and reloaded by the next onStart.
        if (mPlayerAdapter!!.isPlaying){
            Log.d(TAG, "onStop: don't release MediaPlayer as screen is rotating & playing")
        } else{
            mPlayerAdapter!!.release()
            Log.d(TAG, "onStop: release MediaPlayer")
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases whatever onStop left alive; the null-checked call covers a fragment whose view
        // was never created.
        mPlayerAdapter?.release()
    }


    /**
     * Reads the meditation ticket code named by the current theme and looks it up. Returns null
     * when the theme names none, and otherwise whatever the lookup returns, which may be null.
     */
    private fun getTicketCode(): TicketCode? {
        val context = MyApp.applicationContext()
        val themeService = ThemeService(context)
        val currentTheme = themeService.getCurrentTheme()
        val meditationTicketCode = currentTheme.meditationTicketCode
        return if (meditationTicketCode != null) {
            val ticketService = TicketService(context)
            ticketService.findTicketCodeByNameOrCode(meditationTicketCode)
        } else null
    }

    /**
     * Titles the activity and fills the description from the theme's ticket code, leaving both
     * null when there is no code. Hides the footer when the theme has no footer image. Does
     * nothing when no activity is attached.
     */
    private fun handleBranding(root: View) {
        if (activity != null){
            val themeService = ThemeService(activity as Context)
            val currentTheme = themeService.getCurrentTheme()
            activity!!.title = getTicketCode()?.label
            root.findViewById<TextView>(R.id.textViewMeditationAudio).text =
                getTicketCode()?.descr
            if (currentTheme.brandingFooterImage.isNullOrBlank()){
                root.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
            }
        }
    }

    private fun initializeSeekbar() {
        if (mSeekbarAudio != null) {
            mSeekbarAudio!!.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{

                // Last position the user chose during the current touch; it is read only when the
                // touch ends.
                internal var userSelectedPosition = 0

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    mUserIsSeeking = true
                    // A touch without a drag keeps the thumb where it is.
                    userSelectedPosition = seekBar.progress
                }

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Ignores programmatic changes, such as playback progress updates and the
                    // clamp in onStopTrackingTouch.
                    if (fromUser) {
                        userSelectedPosition = progress

                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    mUserIsSeeking = false
                    // Seeks are allowed only up to the furthest point already heard. With
                    // maxPosition 30000, a drop at 20000 seeks to 20000, while a drop at 45000
                    // seeks to 30000 and snaps the thumb back.
                    if (userSelectedPosition <= maxPosition) {
                        Log.v(TAG, "Seeking to $userSelectedPosition")
                        mPlayerAdapter?.seekTo(userSelectedPosition)
                    } else {
                        Log.v(TAG, "Reset to $maxPosition")
                        mPlayerAdapter?.seekTo(maxPosition)
                        seekBar.progress = maxPosition
                    }
                }
            })
        }
    }

    private fun initializeUI(rootView: View) {
        Log.d(TAG, "INSIDE ON INITIALIZE UI")
        playButton = rootView.findViewById(R.id.buttonPlay)
        pauseButton = rootView.findViewById(R.id.buttonPause)
        rewindButton = rootView.findViewById(R.id.buttonRewind)
        mSeekbarAudio = rootView.findViewById(R.id.seekbar_audio)
        // Play and pause toggle each other's enabled state. Pause starts disabled because nothing
        // plays yet.
        pauseButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                Log.d(TAG, "INSIDE ON PAUSE BUTTON CLICKED")
                mPlayerAdapter?.pause()
                playButton?.enable()
                pauseButton?.disable()
            }
        })
        playButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                Log.d(TAG, "INSIDE ON PLAY BUTTON CLICKED")
                mPlayerAdapter?.play()
                playButton?.disable()
                pauseButton?.enable()
            }
        })
        // Rewind sets the buttons as play does, leaving pause enabled and play disabled.
        rewindButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                Log.d(TAG, "INSIDE ON REWIND BUTTON CLICKED")
                mPlayerAdapter?.rewind()
                playButton?.disable()
                pauseButton?.enable()
            }
        })
        pauseButton?.disable()
    }

    private fun initializePlaybackController() {
        // context!! relies on this running from onCreateView while the fragment is attached.
        // PlaybackListener is an inner class, so its callbacks reach this fragment's seek bar and
        // maxPosition.
        val mMediaPlayerHolder = MediaPlayerHolder(context!!)
        Log.d(TAG, "initializePlaybackController: created MediaPlayerHolder")
        mMediaPlayerHolder.setPlaybackInfoListener(PlaybackListener())
        mPlayerAdapter = mMediaPlayerHolder
        Log.d(TAG, "initializePlaybackController: MediaPlayerHolder progress callback set")
    }

    /**
     * Analyzes the theme's ticket code when the screen starts. For an Error type it shows a
     * centered long toast with the error message; other types, or no code, show nothing.
     */
    private fun verifyTicket(){
        val ticketCode = getTicketCode()
        ticketCode?.let {
            val ticketCodeAnalyzerService = TicketCodeAnalyzerService(MyApp.applicationContext())
            val ticketCodeAnalysis = ticketCodeAnalyzerService.analyze(it)
            val ticketCodeType = ticketCodeAnalysis.ticketCodeType
            when (ticketCodeType) {
                is TicketCodeType.Error -> {
                    activity?.let {
                        val toast = Toast.makeText(activity, ticketCodeType.message, Toast.LENGTH_LONG)
                        toast.setGravity(Gravity.CENTER, 0, 0)
                        toast.show()
                    }
                }
                else -> {}
            }
        }
    }

    /**
     * Re-analyzes the ticket code at completion. Regular and Media both create a ticket against
     * the current user's active attendance, which may be null, before any activity check. A dialog
     * is shown only when the activity and its fragment manager are present.
     */
    private fun grantTicket(){
        getTicketCode()?.let {
            val ticketCodeAnalyzerService = TicketCodeAnalyzerService(MyApp.applicationContext())
            val ticketCodeAnalysis = ticketCodeAnalyzerService.analyze(it)
            val ticketCodeType = ticketCodeAnalysis.ticketCodeType
            when (ticketCodeType) {
                is TicketCodeType.Regular -> {
                    TicketCodeAnalysis().createTicket(
                        ticketCodeType,
                        UserService(MyApp.applicationContext()).currentUser?.activeAttendance
                    )
                    // setMessage may return null, so the delegate and show steps are null-checked.
                    val dlgContinue = Dialogs.OkDialog()
                        .setMessage("Meditation Bonus", TicketCodeAnalysis().scanMessage(ticketCodeType))
                    dlgContinue?.delegate = MeditationDialogDelegate()
                    (activity?.supportFragmentManager)?.let {
                        if (dlgContinue != null) {
                            dlgContinue.show(it, "MEDITATION_TICKET")
                        }
                    }
                }
                is TicketCodeType.Media -> {
                    TicketCodeAnalysis().createTicket(
                        ticketCodeType,
                        UserService(MyApp.applicationContext()).currentUser?.activeAttendance
                    )
                    val dlgContinue = Dialogs.OkDialog()
                        .setMessage("Meditation Bonus", TicketCodeAnalysis().scanMessage(ticketCodeType))
                    dlgContinue?.delegate = MeditationDialogDelegate()
                    (activity?.supportFragmentManager)?.let {
                        if (dlgContinue != null) {
                            dlgContinue.show(it, "MEDITATION_TICKET")
                        }
                    }
                }
                is TicketCodeType.Error -> {
                    // Shares MeditationDialogDelegate with the success dialogs, and uses its own
                    // tag, MEDITATION_ERROR.
                    val dialog = Dialogs.ErrorDialog()
                    dialog.delegate = MeditationDialogDelegate()
                    (activity?.supportFragmentManager)?.let {
                        dialog.setErrorMessage("Meditation Bonus", ticketCodeType.message, false)?.show(it, "MEDITATION_ERROR")
                    }
                }
                else -> {}
            }
        }

    }

}
