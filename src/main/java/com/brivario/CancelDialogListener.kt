/*
 * Closes the dialog that was clicked, whichever button triggered it.
 */
package com.brivario

import android.content.DialogInterface

object CancelDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface : DialogInterface, which : Int) {
        dialogInterface.dismiss()
    }

}
