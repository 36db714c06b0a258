/*
 * The screen shows this attendee's code and scans a peer's code through one chain. scan captures a
 * photo in the background, decodes it and runs the QR detector, and both success and failure end
 * in connect. connect refuses a missing code with a toast and a non-social code with an error
 * dialog. Any other code is classified by the analyser and gets either the ticket dialog or an
 * error dialog. The camera view follows the activity lifecycle and is started only once camera
 * permission has been asked for or is already held.
 */
package com.solrodor.walkingchallenge.app.scanqr

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.camerakit.CameraKitView
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcode
import com.google.firebase.ml.vision.barcode.FirebaseVisionBarcodeDetectorOptions
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.solrodor.helpers.Dialogs
import com.solrodor.model.TicketCodeAnalysis
import com.solrodor.model.TicketCodeType
import com.solrodor.services.EventService
import com.solrodor.services.qr.TicketCodeAnalyzerService
import com.solrodor.services.user.UserService
import com.solrodor.walkingchallenge.app.R
import com.solrodor.walkingchallenge.app.ThemeableActivity

/**
 * The connect screen: shows this attendee's connect code (`social:<eventId>:<uuid>`) for a peer to scan, and scans
 * a peer's code. A peer's code is analysed by TicketCodeAnalyzerService (event, UUID, self, duplicate) and a Social
 * ticket is created through TicketCodeAnalysis; OK on its dialog closes the screen.
 */
class SocialScanActivity : ThemeableActivity() {

    companion object {
        private val TAG = SocialScanActivity::class.java.simpleName
        /**
         * Request code sent with the camera permission request.
         */
        private const val PERMISSION_CAMERA = 1235
        /**
         * Width and height in pixels asked of the QR encoder. The matrix it returns is at least
         * this size, and the bitmap takes the matrix's size.
         */
        private const val CODE_SIZE = 400
        /**
         * Used both for codes without the social prefix and for analysed types that are neither
         * Social nor Error.
         */
        const val NOT_A_CONNECT_CODE = "This is not a connect code, please use the scan screen"
    }

    private lateinit var scanner: CameraKitView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_social_scan)
        title = "Connect"

        // No image is set when myConnectCode returns null, so the image view keeps whatever the
        // layout gives it.
        myConnectCode()?.let { findViewById<ImageView>(R.id.myCode).setImageBitmap(qrBitmap(it)) }

        scanner = findViewById(R.id.scanner)
        scanner.setErrorListener(ScanQRErrorListener)
        findViewById<Button>(R.id.scanButton).setOnClickListener { scan() }
    }

    private fun myConnectCode(): String? {
        // Null when there is no current event or no active attendance. For example, event 7 and
        // uuid abc give "social:7:abc".
        val eventId = EventService(this).currentEvent?.id ?: return null
        val uuid = UserService(this).currentUser?.activeAttendance?.uuid ?: return null
        return "social:$eventId:$uuid"
    }

    private fun qrBitmap(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE)
        // Pixels are in row-major order: pixel i sits at column i % width and row i / width. For
        // example, with width 400, i = 801 is column 1 of row 2. Set modules become black and all
        // others white.
        val pixels = IntArray(matrix.width * matrix.height) { i ->
            if (matrix.get(i % matrix.width, i / matrix.width)) Color.BLACK else Color.WHITE
        }
        // This createBitmap overload copies the colour array into a new immutable bitmap of
        // exactly the matrix size.
        return Bitmap.createBitmap(pixels, matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    }

    /**
     * Takes a photo off the main thread and looks for a QR code in it; the detector reports on the main thread.
     */
    private fun scan() {
        AsyncTask.execute {
            scanner.captureImage { _, jpeg ->
                val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                // decodeByteArray returns null for bytes it cannot read. The scan then ends with
                // only a log line and no toast.
                if (bitmap == null) {
                    Log.w(TAG, "The photo could not be decoded")
                    return@captureImage
                }
                // Limited to QR codes, so other barcode formats in the photo are never reported.
                val options = FirebaseVisionBarcodeDetectorOptions.Builder()
                    .setBarcodeFormats(FirebaseVisionBarcode.FORMAT_QR_CODE)
                    .build()
                FirebaseVision.getInstance().getVisionBarcodeDetector(options)
                    .detectInImage(FirebaseVisionImage.fromBitmap(bitmap))
                    .addOnSuccessListener { barcodes -> connect(barcodes.lastOrNull()?.displayValue) }
                    .addOnFailureListener(BarcodeFailureListener { connect(it) })
            }
        }
    }

    /**
     * Analyses a scanned code: a Social result grants the ticket, an Error shows its message.
     */
    internal fun connect(code: String?) {
        // Null covers both an empty detection and a failed one. The user only gets a toast, and
        // the screen stays ready for another scan.
        if (code == null) {
            Toast.makeText(this, "No QR code found, please try again", Toast.LENGTH_LONG).show()
            return
        }
        // The prefix is checked before any analysis, so an ordinary ticket code scanned here is
        // refused without being analysed.
        if (!code.startsWith("social:")) {
            showError(NOT_A_CONNECT_CODE)
            return
        }

        // Only the type of the analysis is used. It decides between granting, showing the analysis
        // error and refusing.
        val type = TicketCodeAnalyzerService(this).analyzeCodeOffline(code).ticketCodeType
        when (type) {
            is TicketCodeType.Social -> {
                val analysis = TicketCodeAnalysis()
                // The ticket gets the current attendance, or null when there is no user or active
                // attendance.
                analysis.createTicket(type, UserService(this).currentUser?.activeAttendance)

                // The title is the ticket code's label, falling back to the screen title "Connect"
                // set in onCreate.
                val dialog = Dialogs.OkDialog().setMessage(type.ticketCode.label ?: title.toString(), analysis.scanMessage(type))
                dialog.delegate = object : Dialogs.DialogDelegate {
                    override fun onOk() {
                        finish()
                    }

                    // Cancelling keeps the screen open, so another code can be scanned.
                    override fun onCancel() {}
                }
                dialog.show(supportFragmentManager, "CONNECT_TICKET")
            }
            is TicketCodeType.Error -> showError(type.message)
            else -> showError(NOT_A_CONNECT_CODE)
        }
    }

    private fun showError(message: String) {
        // Error dialogs carry the screen title and leave the screen open for another try.
        val dialog = Dialogs.ErrorDialog().setErrorMessage(title.toString(), message, false)
        dialog.show(supportFragmentManager, "CONNECT_ERROR")
    }

    override fun onStart() {
        super.onStart()

        // Without camera permission the scanner is not started here. onRequestPermissionsResult
        // starts it once the answer comes back.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), PERMISSION_CAMERA)
        } else {
            scanner.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        // The camera view is resumed after the activity, and below it is paused and stopped before
        // the activity, so it is only active between the activity's own resume and pause.
        scanner.onResume()
    }

    override fun onPause() {
        scanner.onPause()
        super.onPause()
    }

    override fun onStop() {
        scanner.onStop()
        super.onStop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission outcome goes to the camera view first, and the view is started
        // afterwards.
        scanner.onRequestPermissionsResult(requestCode, permissions, grantResults)
        scanner.onStart()
    }
}
