package com.maven.mavenflip.util

import android.content.Context

object DeviceUtil {
    /** A tablet's smallest width is 600dp or more. */
    fun isTablet(context: Context) = context.resources.configuration.smallestScreenWidthDp >= 600
}
