/*
 * Base activity that records in one shared companion flag whether any of its subclasses is
 * showing: resume sets the flag, and pause, stop and destroy clear it.
 */
package com.brivario

import android.support.v7.app.AppCompatActivity

abstract class BaseActivity : AppCompatActivity() {

    override fun onResume() {
        super.onResume()
        isForeground = true
    }

    override fun onPause() {
        super.onPause()
        isForeground = false
    }

    override fun onStop() {
        super.onStop()
        isForeground = false
    }

    override fun onDestroy() {
        super.onDestroy()
        isForeground = false
    }

    companion object {

        var isForeground: Boolean = false
    }
}
