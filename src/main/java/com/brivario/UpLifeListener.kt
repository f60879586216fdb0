package com.brivario

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.brivario.Utils.DialogHelper

class UpLifeListener(private val activity : MenuActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.hideMenu()
        val dialog = DialogHelper.customShowDialog(activity,R.layout.dialog_uplife,MATCH_PARENT,WRAP_CONTENT)
        // Declared before the listeners so the dismiss listener below captures this same WebView
        // and destroys it.
        // The embed URL here and the watch URL on the button below refer to the same video.
        val webView = DialogHelper.initYoutubeWebView(dialog.findViewById(R.id.dialog_uplife_web_view),
            "https://www.youtube.com/embed/EW28k8LLWGE")

        dialog.findViewById<View>(R.id.dialog_show_youtube_btn).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Opens the full video outside the dialog, through whatever app handles
                // ACTION_VIEW for the link.
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=EW28k8LLWGE")))
            }
        })

        dialog.findViewById<View>(R.id.dialog_uplife_courses).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // The courses link comes from a string resource, so it can change without touching
                // this code.
                activity.startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(activity.getString(R.string.contact_4))))
            }
        })
        // Release the embedded player when the dialog closes
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener{
            override fun onDismiss(dialogInterface : DialogInterface?) {
                webView.destroy()
            }
        })
        dialog.show()
    }

}
