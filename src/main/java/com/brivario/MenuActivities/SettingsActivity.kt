/*
 * Shows three checkboxes whose checked states are stored as booleans in
 * Application.payment.sharedPreferences, each read with a default of true. onCreate first loads
 * the stored values, then attaches click listeners that write each box's new state back with
 * apply(). The push box gates the other two: while it is unchecked, sound and vibrate are disabled
 * but keep their stored values. The back view finishes the activity.
 */
package com.brivario.MenuActivities

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.R

class SettingsActivity : BaseActivity() {
    private lateinit var push  : CheckBox
    private lateinit var sound : CheckBox
    private lateinit var vibrate : CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        push    = findViewById(R.id.activity_settings_push)
        sound   = findViewById(R.id.activity_settings_sound)
        vibrate = findViewById(R.id.activity_settings_vibrate)

        // A missing key reads as true, so on first launch all three boxes show checked.
        push.isChecked = Application.payment.sharedPreferences.getBoolean(SETTINGS_PUSH, true)
        // Sound and vibration only apply while push notifications are on
        if(push.isChecked) {
            sound.isEnabled   = true
            vibrate.isEnabled = true
        } else {
            sound.isEnabled   = false
            vibrate.isEnabled = false
        }

        // These are loaded even when the boxes are disabled, so turning push back on shows the
        // earlier choices unchanged.
        sound.isChecked   = Application.payment.sharedPreferences.getBoolean(SETTINGS_SOUND, true)
        vibrate.isChecked = Application.payment.sharedPreferences.getBoolean(SETTINGS_VIBRATE, true)

        push.setOnClickListener {
            if(push.isChecked) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_PUSH, true).apply()
                sound.isEnabled   = true
                vibrate.isEnabled = true
            } else {
                Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_PUSH, false).apply()
                sound.isEnabled   = false
                vibrate.isEnabled = false
            }
        }

        sound.setOnClickListener {
            if(sound.isChecked) Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_SOUND, true).apply()
            else Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_SOUND, false).apply()
        }

        vibrate.setOnClickListener {
            if(vibrate.isChecked) Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_VIBRATE, true).apply()
            else Application.payment.sharedPreferences.edit().putBoolean(SETTINGS_VIBRATE, false).apply()
        }

        findViewById<View>(R.id.activity_settings_back).setOnClickListener { finish() }
    }

    companion object {
        /**
         * These strings are the preference keys; renaming one orphans its stored value, and reads
         * fall back to true.
         */
        const val SETTINGS_PUSH    : String = "SETTINGS_PUSH"
        const val SETTINGS_SOUND   : String = "SETTINGS_SOUND"
        const val SETTINGS_VIBRATE : String = "SETTINGS_VIBRATE"
    }
}
