/*
 * Turns chosen substrings of a text into clickable spans and makes the view pass taps on to them.
 */
package com.solrodor.helpers

import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView

object ClickableTextViewHelper {

    /**
     * Shows text in the view with spans[i] on the first occurrence of substrings[i]. Substrings
     * that do not occur, or have no span, stay plain text.
     */
    fun createLink(textView: TextView?, text: String, substrings: Array<String>, spans: Array<out ClickableSpan>) {
        if (textView == null) return
        val spannable = SpannableString(text)
        for (i in substrings.indices) {
            // Substrings beyond the last span are ignored, and spans beyond the last substring are
            // never used.
            if (i >= spans.size) break
            // indexOf finds only the first match, so a repeated substring gets its span once; an
            // empty substring matches at 0 and gets an empty span.
            val start = text.indexOf(substrings[i])
            if (start < 0) continue
            spannable.setSpan(spans[i], start, start + substrings[i].length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        textView.text = spannable
        // Without LinkMovementMethod the view does not pass taps on to the ClickableSpans, so the
        // links would not react.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
