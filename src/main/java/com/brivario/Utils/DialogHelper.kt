/*
 * Builds and shows the app's dialogs and prepares WebViews: an alert whose web addresses become
 * tappable links, a title-less OK dialog, a configured but unshown custom dialog, a payment-form
 * WebView that watches navigation, and a WebView that embeds a video link in a full-size iframe.
 * All methods sit in a companion object and keep no state between calls. The payment WebView
 * reports its result through Context.toast, which routes back into dialogOK, and reports failures
 * through a notification built by Global.makePushNotification.
 */
package com.brivario.Utils

import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import com.brivario.Application
import com.brivario.R

class DialogHelper {
    companion object {
        /**
         * Web addresses in the string resource become link spans. The message view gets
         * LinkMovementMethod only after show(), once the dialog's views exist, so the spans
         * respond to taps.
         */
        fun alertDialogWithLink(context: Context, resString: Int) {
            val clickableText = android.text.SpannableString(context.getString(resString))
            android.text.util.Linkify.addLinks(clickableText, android.text.util.Linkify.WEB_URLS)

            val dialog = android.support.v7.app.AlertDialog.Builder(context)
                    .setCancelable(true)
                    .setMessage(clickableText)
                    .setNegativeButton(context.getString(R.string.dialog_cancel), { dialog, id -> dialog.dismiss() })
                    .create()
            dialog.show()

            dialog.findViewById<TextView>(android.R.id.message)!!.movementMethod = android.text.method.LinkMovementMethod.getInstance()
        }

        fun dialogOK(context: Context, text: String) {
            val dialog = Dialog(context)
            // The no-title feature must be requested before setContentView, or the platform
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setCanceledOnTouchOutside(true)
            dialog.setContentView(R.layout.dialog_ok)
            // A transparent window background lets the layout's own shape show through; the width
            // fills the screen and the height wraps the content.
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            dialog.findViewById<TextView>(R.id.dialog_ok_text).text = text

            dialog.findViewById<android.view.View>(R.id.dialog_ok_btn_ok).setOnClickListener { view ->
                dialog.dismiss()
            }
            dialog.show()
        }

        /**
         * Uses the same setup as dialogOK but with the caller's layout and size, and returns the
         * dialog unshown so the caller can bind its views before calling show().
         */
        fun customShowDialog(context: Context, layout: Int, width: Int, height: Int): Dialog {
            val dialog = Dialog(context)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(layout)
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window.setLayout(width, height)
            dialog.setCanceledOnTouchOutside(true)
            return dialog
        }

        /**
         * Loads the HTML form, then checks each page that starts loading. A URL beginning with
         * successURL closes the WebView and dialog, shows messageSuccess and runs callbackSuccess.
         * One beginning with errorURL closes them, shows messageUnsuccess and posts a notification
         * unless the SETTINGS_PUSH preference is false (default true). Success is tested first, so
         * a URL matching both prefixes counts as success.
         */
        fun initConvertMoneyWebView(context: Context, webView: WebView, form: String, dialogToClose: Dialog,
                                    payProcedureName: String, messageSuccess: String, messageUnsuccess: String,
                                    successURL: String, errorURL: String, callbackSuccess: () -> Unit) {
            val notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            webView.settings.javaScriptEnabled = true
            webView.settings.javaScriptCanOpenWindowsAutomatically = true
            webView.webChromeClient = android.webkit.WebChromeClient()
            webView.webViewClient = android.webkit.WebViewClient()

            webView.settings.builtInZoomControls = true
            webView.settings.displayZoomControls = false
            webView.loadData(form, "text/html; charset=utf-8", "utf-8")
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    if (url!!.startsWith(successURL)) {
                        webView.destroy()
                        dialogToClose.dismiss()
                        context.toast(messageSuccess)
                        callbackSuccess()
                    } else if (url.startsWith(errorURL)) {
                        webView.destroy()
                        dialogToClose.dismiss()
                        context.toast(messageUnsuccess)
                        if (Application.payment.sharedPreferences.getBoolean("SETTINGS_PUSH", true))
                            // Notification id 0 is fixed, so each failure replaces the previous
                            // notification instead of stacking.
                            notificationManager.notify(0, Global.makePushNotification(context, payProcedureName, messageUnsuccess).build());
                    }
                    super.onPageStarted(view, url, favicon)
                }
            }
        }

        /**
         * Places the URL in an iframe that fills a margin-less body. Overview mode with a wide
         * viewport scales the page to the WebView's width, and the same WebView is returned for
         * chaining.
         */
        fun initYoutubeWebView(webView: WebView, url: String): WebView {
            val frameVideo = "<html><body style='padding:0;margin:0;'>" +
                    "<iframe style='width:100%;height:100%;' src=\"" + url + "\" frameborder=\"0\" allowfullscreen>" +
                    "</iframe></body></html>"

            // включаем поддержку JavaScript
            webView.settings.javaScriptEnabled = true
            webView.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
            webView.loadData(frameVideo, "text/html", "utf-8")


            return webView
        }

    }
}
