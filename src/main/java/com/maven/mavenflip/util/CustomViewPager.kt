package com.maven.mavenflip.util

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/** The reader's page pager. */
class CustomViewPager(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs)
