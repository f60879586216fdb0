package com.brivario

import android.support.v7.app.AlertDialog
import android.view.View

internal class MenuActivityOnCreateClickListener(private val activity: MenuActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Nothing changes until Yes is pressed; only the Yes listener gets this instance, while
        // Cancel uses the shared ChangeUserCancelListener.
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.dialog_change_user))
                .setPositiveButton(activity.getString(R.string.yes),
                        ChangeUserYesListener(this))
                .setNegativeButton(activity.getString(R.string.cancel),
                        ChangeUserCancelListener)
                .show()
    }

}
