/*
 * An image view that always shows the brand drawable; the JvmOverloads constructors let it be
 * inflated from XML layouts.
 */
package com.solrodor.walkingchallenge.app.branding

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.solrodor.walkingchallenge.app.R

/**
 * The brand mark shown on the account forms.
 */
class HekaBrandView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    init {
        setImageResource(R.drawable.heka_brand)
        contentDescription = "Heka"
        // Keeps the drawable's aspect ratio when one dimension is wrap_content.
        adjustViewBounds = true
    }
}
