/*
 * Looks up drawables by name through reflection, and loads a remote image into an ImageView. The
 * download and decoding run on a new background thread, and the finished bitmap is handed back to
 * the view's UI thread. Failures are only logged.
 */
package com.solrodor.helpers

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.widget.ImageView
import com.solrodor.walkingchallenge.app.R
import java.io.IOException
import java.net.URL

open class ImageHelper {

    companion object {
        private val TAG = ImageHelper::class.java.simpleName

        /**
         * The id of the drawable with this name, or -1 when there is none.
         */
        fun getResId(name: String): Int {
            return try {
                // Reads the static int field of that name on the generated R.drawable class;
                // getInt(null) works because the field is static.
                R.drawable::class.java.getField(name).getInt(null)
            } catch (e: NoSuchFieldException) {
                -1
            } catch (e: IllegalAccessException) {
                -1
            }
        }

        /**
         * Downloads the image off the main thread and shows it in the view once loaded. A failed
         * download leaves the view as it is.
         */
        fun loadImagefromUrl(context: Context?, url: URL?, imageView: ImageView?) {
            // If any argument is null, the call ends before a thread starts.
            if (context == null || url == null || imageView == null) return
            // The Resources are taken on the calling thread and captured for building the
            // BitmapDrawable later.
            val resources = context.resources
            // Each call starts its own thread, with no cache and no cancelling. When several loads
            // target one view, the image shown is whichever finishes last.
            Thread {
                try {
                    // use closes the stream even when decoding throws. decodeStream returns null
                    // for data it cannot decode.
                    val bitmap = url.openStream().use { BitmapFactory.decodeStream(it) }
                    if (bitmap != null) {
                        // post runs the update on the view's UI thread, because views may only be
                        // changed there.
                        imageView.post { imageView.setImageDrawable(BitmapDrawable(resources, bitmap)) }
                    } else {
                        Log.e(TAG, "Not an image: $url")
                    }
                } catch (e: IOException) {
                    Log.e(TAG, "Image could not be loaded: $url", e)
                }
            }.start()
        }
    }
}
