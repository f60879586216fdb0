/*
 * Dismisses the clicked dialog; the button index passed in is ignored.
 */
package com.brivario

import android.content.DialogInterface

object DismissDialogListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface : DialogInterface, which : Int) {
        dialogInterface.dismiss()
    }
}
