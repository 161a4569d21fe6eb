package com.draderen.draderen_flutter_app

import android.content.Context
import android.view.View

/**
 * The splash overlay shown above the Flutter view until its first frame: the same picture as the
 * window background.
 */
class SplashLaunchView(context: Context) : View(context) {
    init {
        background = SplashLaunchDrawable(context)
    }
}
