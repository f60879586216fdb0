package com.brivario

import android.support.v7.app.AlertDialog
import android.view.View

internal class ToolbarLogoutClickListener(private val activity: MenuActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // Nothing changes until Yes is pressed; only the Yes listener gets this instance, while
        // Cancel uses the shared CancelDialogListener.
        AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.dialog_change_user))
                .setPositiveButton(activity.getString(R.string.yes),
                        LogoutConfirmListener(activity))
                .setNegativeButton(activity.getString(R.string.cancel),
                        CancelDialogListener)
                .show()
    }

}
