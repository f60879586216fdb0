/*
 * Handles the gratitude menu action. It hides the menu and opens a choice dialog with two payment
 * buttons. Each button first checks that the user has the matching payment code. If so, it swaps
 * the choice dialog for a full-screen dialog whose web view shows a prefilled HTML payment form.
 * Both branches follow the same order: dismiss the choice dialog, create the payment dialog, hand
 * the form and result strings to DialogHelper.initConvertMoneyWebView, then show it. Each form
 * carries the user's unicId in its comment field, read through activity.loginModel, which must be
 * non-null or the click throws.
 */
package com.brivario

import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.toast

/**
 * Keeps the activity so clicks can hide its menu, build dialogs from it, read the logged-in user
 * and load its strings.
 */
class GratitudeListener(private val activity : MenuActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        activity.hideMenu()
        // Choice dialog at full width with height fitted to content. Its two buttons are wired
        // below, and it is shown only at the end.
        val dialog = DialogHelper.customShowDialog(activity,R.layout.dialog_gratitude,MATCH_PARENT,WRAP_CONTENT)
        dialog.findViewById<View>(R.id.dialog_gratitude_advcash).setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // Continues only when advCode is non-empty; otherwise the toast runs and the
                // choice dialog stays open. The !! throws if loginModel is null.
                if (activity.loginModel!!.user.advCode != ""){
                    // Closes the choice dialog first so only the payment dialog remains on screen.
                    dialog.dismiss()
                    // The form's order id is the current time in milliseconds minus 1000, so a
                    // click at 5000 ms yields 4000. Ids therefore differ for clicks made at
                    // different milliseconds.
                    val payDialog = DialogHelper.customShowDialog(activity,R.layout.dialog_full_screen,MATCH_PARENT,WRAP_CONTENT)
                    // Payment form submitted through the web view
                    val form = "<form method=\"post\" action=\"https://wallet.advcash.com/sci/\">" +
                            "         <input type=\"hidden\" name=\"ac_account_email\" value=\"payee@payments.example\" />" +
                            "         <input type=\"hidden\" name=\"ac_sci_name\" value=\"Gratitude\" />" +
                            "<span style=\"color:#FF0000\"> <b>  " +
                            "Введите сумму Вашей благодарности в USD (только цифры, например: 50)  " +
                            "</span><br>" +
                            "  <input type=\"text\" id=\"input_usd\" name=\"ac_amount\" value=\"50\" placeholder=\"Введите сумму Вашей благодарности в USD\" /> </br>" +
                            "         <input type=\"hidden\" \"text\" name=\"ac_currency\" value=\"USD\" /> </br>" +
                            "         <input type=\"hidden\" size=\"50\" name=\"ac_order_id\" value=\"${System.currentTimeMillis() - 1000}\" /> </br>" +
                            "         <input type=\"hidden\" \"text\" name=\"ac_sign\" value=\"YOUR_AC_SIGN\" />" +
                            "         <!-- Optional Fields -->" +
                            "         <input type=\"hidden\" name=\"ac_success_url\" value=\"http://payments.example/payok\" />" +
                            "         <input type=\"hidden\" name=\"ac_success_url_method\" value=\"GET\" />" +
                            "         <input type=\"hidden\" name=\"ac_fail_url\" value=\"http://payments.example/nopay\" />" +
                            "         <input type=\"hidden\" name=\"ac_fail_url_method\" value=\"GET\" />" +
                            "         <input type=\"hidden\" name=\"ac_status_url\" value=\"http://payments.example/status\" />" +
                            "         <input type=\"hidden\" name=\"ac_status_url_method\" value=\"GET\" /> </br>" +
                            "  ${"\t"}${"\t"} <input type=${"\""}hidden${"\""} size=${"\""}50${"\""} name=${"\""}ac_comments${"\""} value=${"\""}Благодарю Вас ID${activity.loginModel!!.user.unicId}${"\""} /> </b> </br> </br>" +
                            "         <input id=\"btn\" type=\"submit\" VALUE =\"Отблагодарить\" />" +
                            "</form>"
                    // Loads the form into the payment dialog's web view together with the dialog
                    // title, the success and failure texts, and this branch's two result strings.
                    // The trailing lambda is empty, so this branch adds no callback of its own.
                    DialogHelper.initConvertMoneyWebView(activity,
                        payDialog.findViewById(R.id.dialog_full_screen_web_view),
                        form,
                        payDialog,
                        activity.getString(R.string.gratitude),
                        activity.getString(R.string.gratitude_success),
                        activity.getString(R.string.gratitude_unsuccess),
                        activity.getString(R.string.pay_ok_adv),
                        activity.getString(R.string.no_pay_adv)){}
                    // Shown only after the web view has been set up with the form.
                    payDialog.show()
                }else{
                    // Both branches show this same toast when their required code is missing.
                    toast(activity, activity.getString(R.string.toast_cash_is_absent_go_to_personal_data))
                }
            }

        })
        // Mirrors the first button, but it is gated on pmCode and posts a different form. It also
        // passes pay_ok_pm and no_pay_pm as its result strings.
        dialog.findViewById<View>(R.id.dialog_gratitude_pm).setOnClickListener(object  : View.OnClickListener{
            override fun onClick(view: View?) {
                // Same rule as the first branch: an empty pmCode leads to the toast, and a null
                // loginModel throws.
                if (activity.loginModel!!.user.pmCode != ""){
                    dialog.dismiss()
                    // Built only after the choice dialog is dismissed, exactly as in the first
                    // branch.
                    val payDialog = DialogHelper.customShowDialog(activity,R.layout.dialog_full_screen,MATCH_PARENT,WRAP_CONTENT)
                    // Payment form submitted through the web view
                    val form = "<form action=\"https://perfectmoney.is/api/step1.asp\" method=\"POST\">\n" +
                            "<input type=\"hidden\" name=\"PAYEE_ACCOUNT\" value=\"YOUR_PAYEE_ACCOUNT\">\n" +
                            "<input type=\"hidden\" name=\"PAYEE_NAME\" value=\"Gratitude\">\n" +
                            "<input type=\"hidden\" name=\"PAYMENT_ID\" value=\"${System.currentTimeMillis() - 1000}\"><BR>\n" +
                            "<span style=\"color:#FF0000\"> <b>  " +
                            "Введите сумму Вашей благодарности в USD (только цифры, например: 50)  " +
                            "</span>\n" +
                            "<input type=\"text\" name=\"PAYMENT_AMOUNT\" value=\"50\"><BR>\n" +
                            "<input type=\"hidden\" name=\"PAYMENT_UNITS\" value=\"USD\">\n" +
                            "<input type=\"hidden\" name=\"STATUS_URL\" value=\"http://payments.example/status\">\n" +
                            "<input type=\"hidden\" name=\"PAYMENT_URL\" value=\"http://payments.example/payok\">\n" +
                            "<input type=\"hidden\" name=\"PAYMENT_URL_METHOD\" value=\"GET\">\n" +
                            "<input type=\"hidden\" name=\"NOPAYMENT_URL\" value=\"http://payments.example/nopay\">\n" +
                            "<input type=\"hidden\" name=\"NOPAYMENT_URL_METHOD\" value=\"GET\">\n" +
                            "<input type=${"\""}hidden${"\""} name=${"\""}SUGGESTED_MEMO${"\""} value=${"\""}Благодарю Вас ID${activity.loginModel!!.user.unicId}${"\""}> </br> </br>\n" +
                            "<input type=\"hidden\" name=\"BAGGAGE_FIELDS\" value=\"\">\n" +
                            "<input type=\"submit\" name=\"PAYMENT_METHOD\" value=\"Отблагодарить\">\n" +
                            "</form>"
                    // Same call shape as the first branch; only the form and the last two result
                    // strings differ.
                    DialogHelper.initConvertMoneyWebView(activity,
                        payDialog.findViewById(R.id.dialog_full_screen_web_view),
                        form,
                        payDialog,
                        activity.getString(R.string.gratitude),
                        activity.getString(R.string.gratitude_success),
                        activity.getString(R.string.gratitude_unsuccess),
                        activity.getString(R.string.pay_ok_pm),
                        activity.getString(R.string.no_pay_pm)){}
                    // The payment dialog appears only once its web view is loaded.
                    payDialog.show()
                }else{
                    toast(activity, activity.getString(R.string.toast_cash_is_absent_go_to_personal_data))
                }
            }

        })
        // The choice dialog is shown last, after both buttons have their listeners.
        dialog.show()
    }
}
