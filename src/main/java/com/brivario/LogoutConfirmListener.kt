/*
 * Runs the activity's logout when the confirmation dialog's button is clicked.
 */
package com.brivario

import android.content.DialogInterface

class LogoutConfirmListener(private val activity : MenuActivity) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.logout()
    }
}
