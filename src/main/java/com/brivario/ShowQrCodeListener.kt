/*
 * Shows the logged-in user's QR code in a compact dialog and lets the user share it. The encoded
 * text is "NLT" followed by loginModel.user.unicId, so unicId 42 becomes "NLT42".
 */
package com.brivario

import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.Global

class ShowQrCodeListener(private val activity : MenuActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.hideMenu()
        val dialog = DialogHelper.customShowDialog(activity,R.layout.dialog_show_qr_code,WRAP_CONTENT,WRAP_CONTENT)
        val image = dialog.findViewById<ImageView>(R.id.dialog_show_qr_code_image)

        dialog.findViewById<View>(R.id.dialog_show_qr_code_share).setOnClickListener(
            object  : View.OnClickListener{
                override fun onClick(view: View?) {
                    // Generates a fresh bitmap on each share tap. The !! throws if generation
                    // returns null.
                    activity.shareBitmap(Global.generateQRBitmap("NLT" + activity.loginModel!!.user.unicId,activity)!!,"qr_code")
                }
            }
        )
        // Displays the same text as a separate bitmap; a null result clears the image.
        image.setImageBitmap(Global.generateQRBitmap("NLT" + activity.loginModel!!.user.unicId,activity))
        dialog.show()
    }

}
