/*
 * Lets the user redeem a ticket code, either by typing it (when the theme sets scanUsesTextInput)
 * or by scanning QR codes with the camera. In automatic mode, each MyCameraListener posts a
 * ScanCycle 1600 ms after the camera opens. In manual mode, the photo button and takePhoto run
 * TakePhotoTask through AsyncTask. Decoded text from getQRCodeDetails, or typed text, goes to
 * qrCodeProcessed. That method analyses the code offline and then shows a success dialog, opens
 * SocialMediaActivity for Twitter codes, or returns a message for showScanError. The manualMode
 * setter re-runs setOperationMode, so progress and photoButton must be assigned before the mode
 * changes.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.camerakit.CameraKitView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.analytics.ktx.logEvent
import com.google.firebase.ktx.Firebase
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.solrodor.helpers.Dialogs
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.AbstractService
import com.solrodor.services.ServiceDelegate
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.MyApp
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableFragment
import com.solrodor.walkingchallenge.app.socialmedia.NotifyShareCompleteActivity
import com.solrodor.walkingchallenge.app.socialmedia.SocialMediaActivity

/**
 * Fragment that scans ticket QR codes.
 */
class ScanQRActivityFragment : ThemeableFragment() {
    companion object {
        internal val TAG: String = ScanQRActivityFragment::class.java.simpleName

        /**
         * Request code sent with the camera permission request; onRequestPermissionsResult does
         * not compare against it.
         */
        private const val PERMISSION_CAMERA = 1234
        /**
         * Request code for the SocialMediaActivity launch; onActivityResult finishes the host
         * activity whatever code comes back.
         */
        const val REQUEST_TWITTER = 526
    }

    ////////////////////////////////////////////////////////////////
    // Instance
    internal var cameraKitView: CameraKitView? = null
    private lateinit var photoButton: Button
    internal lateinit var progress: ProgressBar
    internal var errorDialog: Dialogs.ErrorDialog? = null
    internal var okDialog: Dialogs.OkDialog? = null
    internal var processing: Boolean = false
    /**
     * False means automatic scanning. The setter calls setOperationMode, which reads the lateinit
     * progress and photoButton, so it must not run before onCreateView assigns them.
     */
    private var manualMode: Boolean = false
        set(value) {
            field = value

            this.setOperationMode()
        }
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    fun toggleMode() {
        this.manualMode = !manualMode
    }

    /**
     * Every event carries the current mode as "mode"; "reason" is added only when a message is
     * given.
     */
    internal fun logAnalytics(event: String, message: String? = null) {
        firebaseAnalytics.logEvent(event) {
            param("mode", if (manualMode) "Manual" else "Automatic")

            if (null != message) {
                param("reason", message)
            }
        }
    }

    /**
     * Resets the progress bar and the processing flag before queuing TakePhotoTask; fail receives
     * the error text to show.
     */
    internal fun takePhoto(fail: (String) -> Unit) {
        Log.v(TAG, "Taking photo")

        progress.progress = 0

        processing = false

        AsyncTask.execute(TakePhotoTask(this, fail))
    }

    /**
     * Builds a new QR-only detector on each call. completion gets null when nothing is found, and
     * BarcodeFailureListener handles a failed detection.
     */
    internal fun getQRCodeDetails(bitmap: Bitmap, completion: (String?) -> Unit) {
        val options = FirebaseVisionBarcodeDetectorOptions.Builder()
            .setBarcodeFormats(
                FirebaseVisionBarcode.FORMAT_QR_CODE
            )
            .build()

        val fbDetector = FirebaseVision.getInstance().getVisionBarcodeDetector(options)

        val fbImage = FirebaseVisionImage.fromBitmap(bitmap)

        fbDetector.detectInImage(fbImage)
            .addOnSuccessListener { barcodes ->
                Log.v(TAG, "Got barcode $barcodes")

                // If the list is empty this stays null. With two codes detected, completion gets
                // the second one's displayValue.
                var result: String? = null

                // The last barcode found wins
                for (barcode in barcodes) {
                    result = barcode.displayValue
                }

                completion(result)
            }
            .addOnFailureListener(BarcodeFailureListener(completion))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Assigned first because logAnalytics reads this lateinit field, and qrCodeProcessed may
        // call it from the submit button.
        firebaseAnalytics = Firebase.analytics

        val rootView = inflater.inflate(R.layout.fragment_scan_qr, container, false)

        this.handleBranding(rootView)

        // Text-input themes hide the scanner and never assign cameraKitView, so the camera steps
        // in setOperationMode do nothing and photoButton gets no click listener.
        if (getCurrentTheme()?.scanUsesTextInput == true) {
            rootView.findViewById<View>(R.id.ticketTextInput).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.scanner).visibility = View.GONE
            rootView.findViewById<View>(R.id.submitButton).visibility = View.VISIBLE
            rootView.findViewById<View>(R.id.spacer).visibility = View.VISIBLE
            progress = rootView.findViewById(R.id.progressBar)
            photoButton = rootView.findViewById(R.id.photoButton)
        } else {
            cameraKitView = rootView.findViewById(R.id.scanner)

            cameraKitView?.apply {
                facing = 0
                focus = 2
                sensorPreset = 15
                imageMegaPixels = 0.5f

                // These assignments run only when the scanner view is found; setOperationMode
                // below reads both lateinit fields.
                progress = rootView.findViewById(R.id.progressBar)
                photoButton = rootView.findViewById(R.id.photoButton)
                photoButton.setOnClickListener(PhotoButtonClickListener(this@ScanQRActivityFragment, rootView))
            }
        }

        // Runs only after progress and photoButton are set, because it changes their visibility.
        this.setOperationMode()

        themeWidget(progress)
        themeWidget(photoButton)

        // Attached in both modes. Blank input is ignored, and a non-null result from
        // qrCodeProcessed is shown as an error.
        rootView.findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val ticketText = rootView.findViewById<TextView>(R.id.ticketTextInput).text.toString()

                if (ticketText.isNotEmpty()) {
                    qrCodeProcessed(ticketText)?.let { showScanError(it) }
                }
            }
        })

        themeWidget(rootView.findViewById<Button>(R.id.submitButton))

        return rootView
    }

    /**
     * Manual mode shows the progress bar and photo button; automatic mode hides them and installs
     * a fresh MyCameraListener.
     */
    private fun setOperationMode() {
        val visibility = if (this.manualMode) {
            View.VISIBLE
        } else {
            View.GONE
        }

        progress.visibility = visibility
        photoButton.visibility = visibility

        // Stops the previous listener's scan loop, which clears its pending posts, so switching
        // modes does not leave an old cycle running.
        cameraKitView?.previewListener?.onStop()

        if (!this.manualMode) {
            cameraKitView?.let {
                val listener = MyCameraListener()

                it.setPreviewListener(listener)
                it.setCameraListener(listener)
                it.setErrorListener(ScanQRErrorListener)

                // start automatically
                it.previewListener?.onStart()
            }
        }

        // Cleared now and again 1500 ms later on this thread's looper, which overrides any
        // progress set in between.
        progress.progress = 0
        Handler().postDelayed({
            progress.progress = 0
        }, 1500)
    }


    private fun handleBranding(rootView: View) {
        // The footer is hidden when the theme has no image URL; the instructions text is replaced
        // only when the theme supplies one.
        if (this.getCurrentTheme()?.brandingFooterImageURL == null) {
            rootView.findViewById<View>(R.id.brandingFooter).visibility = View.GONE
        }


        if (this.getCurrentTheme()?.scanInstructions != null) {
            rootView.findViewById<TextView>(R.id.instructions).text = this.getCurrentTheme()?.scanInstructions
        }
    }

    /**
     * Returns true when a permission request was issued, so onStart holds off the camera until
     * onRequestPermissionsResult. Returns false when permission is already granted or there is no
     * context.
     */
    private fun requestedCameraPermission(): Boolean {
        if (null != context) {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Requesting Camera permission")

                requestPermissions(arrayOf(Manifest.permission.CAMERA), ScanQRActivityFragment.PERMISSION_CAMERA)

                return true
            }
        }

        return false
    }

    override fun onStart() {
        super.onStart()

        if (!this.requestedCameraPermission()) {
            cameraKitView?.onStart()
        }
    }

    override fun onResume() {
        super.onResume()

        cameraKitView?.onResume()
    }

    override fun onPause() {
        cameraKitView?.onPause()

        super.onPause()
    }

    override fun onStop() {
        cameraKitView?.onStop()

        super.onStop()
    }

    override fun onDestroy() {
        cameraKitView?.onStop()
        cameraKitView = null

        super.onDestroy()
    }

    /**
     * Forwards the result to CameraKitView, then starts the camera whatever the grant results
     * were.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.v(TAG, "Permissions granted: $permissions, $grantResults")

        cameraKitView?.onRequestPermissionsResult(requestCode, permissions, grantResults)
        cameraKitView?.onStart()
    }

    /**
     * Returns null when the code was handled or silently ignored, and an error message for the
     * caller to show otherwise. For example, "social:x" is rejected before any analysis.
     */
    internal fun qrCodeProcessed(qrCode: String): String? {
        if (context != null) {
            if (qrCode.startsWith("social:")) {
                return "You scanned a connect QR code, please use the connect screen"
            } else {
                val qrAnalyzerService = TicketCodeAnalyzerService(requireContext())

                // The delegate's only effect is to fill the progress bar when the service reports
                // a failure.
                qrAnalyzerService.serviceDelegate = object : ServiceDelegate {
                    override fun serviceFailed(service: AbstractService, message: String) {
                        progress.progress = 100
                    }

                    override fun serviceFinished(service: AbstractService) {}

                    override fun serviceProgress(service: AbstractService, progress: Int) {}
                }

                val qrResp = qrAnalyzerService.analyzeCodeOffline(qrCode)
                val type = qrResp.ticketCodeType

                // Regular codes create a ticket for the current user's active attendance, which
                // may be null. The method then falls through to return null at the end.
                when (type) {
                    is TicketCodeType.Regular -> {
                        // Create the ticket for a regular code

                        val ticketCodeAnalysis = TicketCodeAnalysis()

                        val userService = UserService(MyApp.applicationContext())
                        val currentUser = userService.currentUser

                        ticketCodeAnalysis.createTicket(type, currentUser?.activeAttendance)

                        // Pop up a box informing the user that the scan succeeded; clicking
                        // 'OK' on it will call finish() to return to the previous screen.
                        activity?.runOnUiThread {
                            okDialog = Dialogs.OkDialog()
                                .setMessage(this.getCurrentTheme()?.scanTitle ?: "", TicketCodeAnalysis().scanMessage(type))
                            okDialog?.delegate = object : Dialogs.DialogDelegate {
                                override fun onOk() {
                                    // finish the activity
                                    activity?.finish()
                                }

                                override fun onCancel() {
                                }
                            }

                            logAnalytics("qr_code_regular")

                            activity?.supportFragmentManager?.let { okDialog?.show(it, "ANALYZE_ERROR") }
                        }
                    }
                    is TicketCodeType.Twitter -> {
                        // The code type is stored on NotifyShareCompleteActivity, and the handle,
                        // hashtag and description are passed as extras, plus the booster when
                        // present. If the fragment has no activity, nothing is launched but the
                        // method still returns null.
                        activity?.let {
                            logAnalytics("qr_code_twitter")

                            NotifyShareCompleteActivity.mostRecentTicketCodeType = type

                            val intent = Intent(it, SocialMediaActivity::class.java).apply {
                                putExtra("twitterHandle", type.ticketCode.twitterHandle)
                                putExtra("twitterHashtag", type.ticketCode.twitterHashtag)
                                putExtra("twitterText", type.ticketCode.descr)

                                type.booster?.let { booster ->
                                    putExtra("booster", booster)
                                }
                            }

                            startActivityForResult(intent, REQUEST_TWITTER)
                        }
                        return null
                    }
                    is TicketCodeType.Error -> {
                        return type.message
                    }
                    is TicketCodeType.Social -> {
                        return "You scanned a connect QR code, please use the connect screen"
                    }
                    else -> {
                        return null
                    }
                }
            }
        } else {
            return "No context"
        }

        return null
    }

    /**
     * Logs completion and closes the host activity for every request and result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "Received $requestCode result = $resultCode")

        logAnalytics("qr_code_twitter_done")

        activity?.finish()
    }

    /**
     * Posts the error to the UI thread so it can be called from background callbacks; it does
     * nothing once the fragment is detached.
     */
    internal fun showScanError(message: String) {
        if (null != activity) {
            activity?.let {
                it.runOnUiThread(ShowScanErrorRunnable(this, message))
            }
        }
    }

    /**
     * One instance serves as both camera and preview listener. A non-null runnable means scanning
     * is active: onOpened creates a ScanCycle and schedules it, and onStop clears both the
     * runnable and any queued posts.
     */
    inner class MyCameraListener : CameraKitView.CameraListener, CameraKitView.PreviewListener {
        /**
         * The scan to run on the next cycle, or null when scanning is stopped.
         */
        private var runnable: (() -> Unit)? = null
        /**
         * Bound to the thread that creates the listener, which is where setOperationMode runs, so
         * scans run on that looper.
         */
        private var handler = Handler()
        private var scanInterval = 1600L
        /**
         * Gives ScanCycle and related callbacks access to the enclosing fragment.
         */
        internal val fragment: ScanQRActivityFragment get() = this@ScanQRActivityFragment

        override fun onOpened() {
            Log.v(TAG, "CAMERA OPENED")

            runnable = ScanCycle(this)

            scheduleNextScan()
        }

        override fun onClosed() {
            Log.v(TAG, "CAMERA CLOSED")
        }

        override fun onStart() {
            Log.v(TAG, "PREVIEW STARTED")
        }

        override fun onStop() {
            Log.v(TAG, "PREVIEW STOPPED")

            runnable = null
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * Schedule the next time that we take a photo.
         */
        fun scheduleNextScan() {
            // Does nothing after onStop, since runnable is null; otherwise it posts a single scan
            // 1600 ms later.
            runnable?.let {
                handler.postDelayed(Runnable(it), scanInterval)
            }
        }
    }
}
