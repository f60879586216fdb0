/*
 * A ViewPager whose touch handlers always return false, so swipe gestures never move between
 * pages.
 */
package com.brivario.Components

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * Class that disables swipe for support.v4.ViewPager
 * */

class NoSlideViewPager: ViewPager{

    constructor(context: Context)
            : super(context)

    constructor(context: Context, attr: AttributeSet)
            : super(context, attr)

    override fun onTouchEvent(ev: MotionEvent?): Boolean { return false }
    /**
     * Returning false here also means touches are never taken away from views inside the pages, so
     * those views still get them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean { return false }
}
