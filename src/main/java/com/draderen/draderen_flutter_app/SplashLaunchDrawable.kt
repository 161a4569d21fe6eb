package com.draderen.draderen_flutter_app

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * The launch splash as a window background: the splash colour with the splash art centred.
 */
class SplashLaunchDrawable(context: Context) : Drawable() {
    private val background = ContextCompat.getColor(context, R.color.splash_background)
    private val art = ContextCompat.getDrawable(context, R.drawable.splash_screen1_icon)

    override fun draw(canvas: Canvas) {
        canvas.drawColor(background)
        art?.let {
            val left = bounds.centerX() - it.intrinsicWidth / 2
            val top = bounds.centerY() - it.intrinsicHeight / 2
            it.setBounds(left, top, left + it.intrinsicWidth, top + it.intrinsicHeight)
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
        art?.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        art?.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.OPAQUE
}
