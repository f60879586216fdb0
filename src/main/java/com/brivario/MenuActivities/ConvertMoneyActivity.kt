/*
 * Lets a verified user pay into one of two wallet services, AdvCash or Perfect Money, through an
 * HTML form shown in a WebView dialog. Each button opens a license dialog first. On acceptance it
 * checks the verification flag and the stored wallet code from the starting intent, then asks the
 * payment service for the queue state and passes its limits to checkPaymentQueue. That method
 * books an amount, creates a deferred order, or reuses an existing order, and hands the amount and
 * order id to advCashConvert or pmConvert. Those build the form, show it, and start a five-minute
 * timer. The timer and each payment dialog's dismiss listener share isTimerRunning, so closing the
 * dialog stops the polling.
 */
package com.brivario.MenuActivities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView

import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.ERROR_LIMIT_IS_SETTLED
import com.brivario.R
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.Global
import com.brivario.Utils.toast

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Random

class ConvertMoneyActivity : BaseActivity() {
    /**
     * Keeps dismissDialogTimer rescheduling while true. The timer clears it when it fires, and a
     * payment dialog's dismiss listener clears it too. The initial true has no effect on its own,
     * because dismissDialogTimer sets it again before posting.
     */
    private var isTimerRunning = true
    private lateinit var progress:ViewGroup

    /**
     * Keys for the extras this screen reads from its starting intent in onCreate and in the two
     * convert methods.
     */
    companion object {
        const val PMCODE = "PMCODE"
        const val UCODE = "UCODE"
        const val IS_VERIFY = "IS_VERIFY"
        const val LOGIN = "LOGIN"
        const val LICENSE = "LICENSE"
        const val UID = "UID"
    }

    /**
     * Wallet codes and user id copied from the intent; a missing extra leaves null, and the click
     * handlers treat null, empty or "0" as no wallet.
     */
    internal var pmCodeLocal: String? = null
    internal var ucodeLocal: String? = null
    internal var uidLocal: String? = null
    /**
     * Only the value 1 counts as verified; a missing extra gives 0, so the user is told to verify.
     */
    internal var isVerify = 0
    private var callbackIntent: Intent? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_money)

        callbackIntent = Intent()
        // The result is set to RESULT_OK at creation, so the caller receives it whichever way this
        // screen closes, including the back button.
        setResult(Activity.RESULT_OK)

        progress = findViewById(R.id.progress_bar)
        ucodeLocal = intent.getStringExtra(ConvertMoneyActivity.UCODE)
        pmCodeLocal = intent.getStringExtra(ConvertMoneyActivity.PMCODE)
        uidLocal = intent.getStringExtra(ConvertMoneyActivity.UID)
        isVerify = intent.getIntExtra(ConvertMoneyActivity.IS_VERIFY, 0)

        val webView = findViewById<WebView>(R.id.dialog_add_cash_web_view)
        DialogHelper.initYoutubeWebView(webView, "https://www.youtube.com/embed/H70ZydH7fFA")
        findViewById<View>(R.id.dialog_add_cash_show_youtube_btn).setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=H70ZydH7fFA"))) }
        findViewById<View>(R.id.activity_convert_money_back).setOnClickListener { finish() }
        findViewById<View>(R.id.activity_convert_money_advcash).setOnClickListener {
            // Built on each click but run only after the license dialog reports acceptance, so
            // both checks and the network call wait for the user's consent.
            val beginTransaction: () -> Unit = {
                if (isVerify == 1) {
                    if (ucodeLocal == null || ucodeLocal == "0" || ucodeLocal == "") {
                        toast(this@ConvertMoneyActivity,getString(R.string.toast_cash_is_absent_go_to_personal_data))
                    } else {
                        progress.setVisibility(View.VISIBLE)
                        // The progress bar is hidden on both outcomes. On success, the AdvCash
                        // login, SCI name and password go with the limits to checkPaymentQueue,
                        // and its action forwards every value to advCashConvert.
                        Application.payment.isQueue { success, queueModel, _ ->
                            if (success && queueModel != null) {
                                progress.setVisibility(View.GONE)
                                checkPaymentQueue(queueModel.options.advLoginAccount,
                                        queueModel.options.advSciName,
                                        queueModel.options.advSciPassword,
                                        queueModel.residueLimit,
                                        queueModel.residueTotalLimit,
                                        queueModel.course,
                                        queueModel.order,
                                        queueModel.summ,
                                        queueModel.isQueue,
                                        queueModel.options.paymentComment,
                                        queueModel.isSale,
                                        queueModel.isFirstPurchase) { login, sciName, password, summ, isOrder, order, text, comment, isLimitOver, residueSumm -> advCashConvert(login, sciName, password!!, summ, isOrder, order, text, comment, isLimitOver, residueSumm) }
                            } else {
                                progress.setVisibility(View.GONE)
                                toast(this@ConvertMoneyActivity, getString(R.string.convert_unsuccess))
                            }
                        }
                    }
                } else toast(this@ConvertMoneyActivity,getString(R.string.account_not_verify_go_to))
            }
            showLicenseDialog{ isAccept -> if(isAccept) beginTransaction() }
        }
        // Follows the same path as the AdvCash button, but passes a null password, since the
        // Perfect Money form carries no signature, and its action drops that argument before
        // calling pmConvert.
        findViewById<View>(R.id.activity_convert_money_pm).setOnClickListener {
            val beginTransaction: () -> Unit = {
                if (isVerify == 1) {
                    if (pmCodeLocal == null || pmCodeLocal == "0" || pmCodeLocal == "") {
                        toast(this@ConvertMoneyActivity,getString(R.string.toast_cash_is_absent_go_to_personal_data))
                    } else {
                        progress.setVisibility(View.VISIBLE)
                        Application.payment.isQueue { success, queueModel, _ ->
                            if (success && queueModel != null) {
                                progress.setVisibility(View.GONE)
                                checkPaymentQueue(queueModel.options.pmLogin,
                                        queueModel.options.pmSciName, null,
                                        queueModel.residueLimit,
                                        queueModel.residueTotalLimit,
                                        queueModel.course,
                                        queueModel.order,
                                        queueModel.summ,
                                        queueModel.isQueue,
                                        queueModel.options.paymentComment,
                                        queueModel.isSale,
                                        queueModel.isFirstPurchase) { login, sciName, _, summ, isOrder, order, text, comment, isLimitOver, residueSumm -> pmConvert(login, sciName, summ, isOrder, order, text, comment, isLimitOver, residueSumm) }
                            } else {
                                progress.setVisibility(View.GONE)
                                toast(this@ConvertMoneyActivity, getString(R.string.convert_unsuccess))
                            }
                        }
                    }
                } else toast(this@ConvertMoneyActivity,getString(R.string.account_not_verify_go_to))
            }
            showLicenseDialog{ isAccept -> if(isAccept) beginTransaction() }
        }
    }

    /**
     * Creates a deferred order for summ. On success the dialog closes. On failure with
     * showMessage, a toast is shown and the dialog closes; with showMessage false, a failure is
     * silent and the dialog is left as is.
     */
    fun createOrder(summ:Float,dialog: Dialog,showMessage:Boolean){
        Application.payment.createOrder(summ){ success, _ ->
            if (success)
                dialog.dismiss()
            else if (showMessage) {
                toast(this@ConvertMoneyActivity, getString(R.string.convert_unsuccess))
                dialog.dismiss()
            }
        }
    }

    /**
     * Reserves summ under the given order id. action is only ever called with true, on success; on
     * failure it is never called, and the progress bar is hidden here with a toast that is
     * specific to ERROR_LIMIT_IS_SETTLED.
     */
    fun addBooking(summ:Float,order:String,dialog: Dialog,action:(Boolean) -> Unit){
        Application.payment.addBooking(summ, order){ success, error ->
            if (success) {
                 action(true)
                dialog.dismiss()
            } else if (error == ERROR_LIMIT_IS_SETTLED) {
                progress.setVisibility(View.GONE)
                toast(this@ConvertMoneyActivity,getString(R.string.limit_is_settled))
                dialog.dismiss()
            } else {
                progress.setVisibility(View.GONE)
                toast(this@ConvertMoneyActivity, getString(R.string.convert_unsuccess))
                dialog.dismiss()
            }
        }
    }

    /**
     * Picks one of three paths. With no queue, an amount dialog books the amount and continues to
     * the form. With a queue and no order, the dialog only creates a deferred order. With a queue
     * and an existing order, action is called at once with isOrder 1. action receives login, SCI
     * name, password, amount, order flag, order id, message, comment, whether the limit was
     * exceeded, and the remainder.
     */
    fun checkPaymentQueue(login: String, sciName: String, password: String?, residueLimit: Float, residueTotalLimit:Float, course:Float,order: String?, summ: Float, isQueue: Boolean, comment: String, isSale: Boolean, isFirstPurchase: Int?, action: (String, String, String?, Float, Int, String, String, String, Boolean, Float?) -> Unit) {
        val dialog = DialogHelper.customShowDialog(this@ConvertMoneyActivity, R.layout.dialog_order, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val amount = dialog.findViewById<EditText>(R.id.dialog_order_summ)!!
        val text = dialog.findViewById<TextView>(R.id.dialog_order_text_limit_settled)!!
        val send = dialog.findViewById<View>(R.id.dialog_order_code_send)

        // A null or other value means not a first purchase. When it is 1, the amount is locked at
        // 1 and the notice is prepended to whatever warning text is already set, so this runs
        // after that text.
        fun initFirstPurchase(){
            if (isFirstPurchase == 1) {
                amount.isEnabled = false
                amount.setText(1.toString())
                text.visibility = View.VISIBLE
                text.text = getString(R.string.first_convertation_1_usd) + "\n" + text.text
            }
        }

        if(!isQueue) {

            // 0.2 is also the smallest amount accepted, so below it nothing fits today's total
            // limit. The warning is shown now, and the approximate date is appended whenever the
            // service replies.
            if (residueTotalLimit < 0.2f) {
                text.visibility = View.VISIBLE
                text.text = "Внимание! Cегодняшний общий лимит на конвертации исчерпан, создастся заявка на ближайший доступный лимит. В этом случае Вам нужно ожидать оповещение для её оплаты. Приблизительная дата оплаты: "
                Application.payment.getDatePlaningPurchase { success, datePlaningPurchaseModel, _ ->
                    if (success) {
                        text.text = text.text.toString() + (datePlaningPurchaseModel?.date ?: "")
                    }
                }
            }

            send.setOnClickListener {
                progress.visibility = View.VISIBLE
                // Disabled against repeated taps; it is re-enabled only on invalid input, the one
                // case where the dialog stays open for another try.
                send.isEnabled = false

                // The regex allows digits with at most one dot and needs at least one digit. For
                // example, "5", "5.", ".5" and "12.34" pass, while ".", "1,5" and "-1" fail. The
                // value must then be at least 0.2.
                if (amount.text.toString().trim().isNotEmpty() && amount.text.toString().trim().matches("^(?=.*[0-9])[0-9]*\\.?[0-9]*$".toRegex()) && amount.text.toString().trim().toFloat() >= 0.2f) {
                    // The amount must not exceed residueLimit, which the toast calls the balance,
                    // unless isSale is set.
                    if (amount.text.toString().trim().toFloat() <= residueLimit || isSale) {
                        // Order id made of the current time in milliseconds, the user id, and a
                        // random number from 1000 to 9999.
                        val orderGen = System.currentTimeMillis().toString() + uidLocal + (Random().nextInt(9000) + 1000)

                        // With residueTotalLimit 50: entering 30 books 30 with no remainder.
                        // Entering 80 books 50 and passes a remainder of 30, which becomes a
                        // deferred order after payment. With a total limit of 0.2 or less, no
                        // booking is made and all 80 becomes a deferred order.
                        if(amount.text.toString().trim().toFloat() <= residueTotalLimit) {
                        addBooking(amount.text.toString().trim().toFloat(), orderGen, dialog){success->
                            if(success){
                                progress.setVisibility(View.GONE)
                                action(login, sciName, password, amount.text.toString().trim().toFloat(), 0, orderGen,getString(R.string.confirm_payment),comment, false, null)
                            }
                        }
                        // The amount dialog closes right after the booking request starts, before
                        // its reply, so the dismiss calls inside addBooking find it already
                        // closed.
                        dialog.dismiss()
                        }
                        else if(residueTotalLimit > 0.2f) {
                            addBooking(residueTotalLimit, orderGen, dialog){ success ->
                                if(success){
                                    progress.setVisibility(View.GONE)
                                    // The remainder is the entered amount minus what was booked,
                                    // for example 80 − 50 = 30.
                                    action(login, sciName, password, residueTotalLimit, 0, orderGen,getString(R.string.confirm_payment_with_order),comment, true, amount.text.toString().trim().toFloat() - residueTotalLimit)
                                }
                            }
                            dialog.dismiss()
                        }
                        else {
                            progress.setVisibility(View.GONE)
                            createOrder(amount.text.toString().trim().toFloat(), dialog, true)
                        }
                    } else{
                        progress.setVisibility(View.GONE)
                        toast(this@ConvertMoneyActivity, getString(R.string.amount_greater_than_balance))
                        dialog.dismiss()
                    }
                } else {
                    progress.setVisibility(View.GONE)
                    toast(this@ConvertMoneyActivity, getString(R.string.enter_correct_order_summ))
                    send.isEnabled = true
                }
            }
            initFirstPurchase()
            dialog.show()
        } else if(order == null) {
            text.visibility = View.VISIBLE
            text.text = "Внимание! На данный момент действует очередь, создастся заявка на ближайший доступный лимит. В этом случае Вам нужно ожидать оповещение для её оплаты. Приблизительная дата оплаты: "
            Application.payment.getDatePlaningPurchase { success, datePlaningPurchaseModel, _ ->
                if (success) {
                    text.text = text.text.toString() + (datePlaningPurchaseModel?.date ?: "")
                }
            }

            send.setOnClickListener {
                send.isEnabled = false

                if (amount.text.toString().trim().isNotEmpty() && amount.text.toString().trim().matches("^(?=.*[0-9])[0-9]*\\.?[0-9]*$".toRegex()) && amount.text.toString().trim().toFloat() >= 0.2f) {
                    // Unlike the no-queue path, isSale does not lift the residueLimit check here.
                    if(amount.text.toString().trim().toFloat() <= residueLimit)
                    createOrder(amount.text.toString().trim().toFloat(), dialog, true)
                    else {
                        toast(this@ConvertMoneyActivity, getString(R.string.amount_greater_than_balance))
                        dialog.dismiss()
                    }
                } else {
                    toast(this@ConvertMoneyActivity, getString(R.string.enter_correct_order_summ))
                    send.isEnabled = true
                }
            }
            initFirstPurchase()
            dialog.show()
        } else {

            // The existing order's sum is capped at the day's total limit: a summ of 40 with a
            // limit of 25 opens the form for 25, with isLimitOver false.
            if(summ <= residueTotalLimit)
            action(login, sciName, password, summ, 1, order,getString(R.string.confirm_order), comment, false, null)
            else action(login, sciName, password, residueTotalLimit, 1, order,getString(R.string.confirm_order), comment, false, null)
        }
    }

    /**
     * Builds an HTML POST form for the AdvCash SCI from the parameters, the user id, the login
     * extra and string resources. The amount is formatted with Global.validateNumber in both the
     * signature and the ac_amount field, so the two match.
     */
    fun advCashConvert(email: String, name: String, password: String, summ: Float, isOrder:Int,order:String, text:String,comment: String, isLimitOver:Boolean,residueSumm: Float?){
        val dialog = DialogHelper.customShowDialog(this@ConvertMoneyActivity, R.layout.dialog_full_screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // SCI signature: SHA-256 of account, SCI name, amount, currency, password and order id
        val sha256 = "%064x".format(BigInteger(1, MessageDigest.getInstance("SHA-256").digest("$email:$name:${Global.validateNumber(summ)}:USD:$password:$order".toByteArray())))
        val accountEmail = "         <input type=\"hidden\" name=\"ac_account_email\" value=\"$email\" />\n"
        val sciNameField = "         <input type=\"hidden\" name=\"ac_sci_name\" value=\"$name\" />\n"
        val textField = "<span style=\"color:#FF0000\"> <b> $text </b>  </span>\n"
        val acAmountField = "  <input type=\"text\" readonly=\"readonly\" id=\"input_usd\" name=\"ac_amount\" value=\"${Global.validateNumber(summ)}\"/> </br>\n"
        val currency = "         <input type=\"hidden\" \"text\" name=\"ac_currency\" value=\"USD\" /> </br>\n"
        val acOrderId = "         <input type=\"hidden\" size=\"50\" name=\"ac_order_id\" value=\"$order\" /> </br>\n"
        val sign = "         <input type=\"hidden\" \"text\" name=\"ac_sign\" value=\"$sha256\" />\n"
        val succsesUrl = "         <input type=\"hidden\" name=\"ac_success_url\" value=\"${getString(R.string.pay_ok_adv)}\" />\n"
        val failUrl = "         <input type=\"hidden\" name=\"ac_fail_url\" value=\"${getString(R.string.no_pay_adv)}\" />\n"
        val statusUrl = "         <input type=\"hidden\" name=\"ac_status_url\" value=\"${getString(R.string.status_adv)}\" />\n"
        val userLogin = "         <input type=\"hidden\" name=\"user_login\" value=\"${intent.getStringExtra(LOGIN)}\" /> </br>\n"
        val isOrderField = "         <input type=\"hidden\" name=\"is_order\" value=\"$isOrder\" /> </br>\n"
        // The comment and user id are joined with no separator.
        val comments = "  \t\t <input type=\"hidden\" size=\"50\" name=\"ac_comments\" value=\"$comment$uidLocal\" placeholder=\"Ваш ID и номер U-кошелька\" /> </b> </br> </br>\n"
        
        val form = "<form method=\"post\" action=\"https://wallet.advcash.com/sci/\">\n" +
                accountEmail +
                sciNameField +
                textField+
                "<br><br>"+
                acAmountField+
                currency+
                acOrderId+
                sign+
                "         <!-- Optional Fields -->\n"+
                succsesUrl+
                "         <input type=\"hidden\" name=\"ac_success_url_method\" value=\"POST\" />\n"+
                failUrl+
                "         <input type=\"hidden\" name=\"ac_fail_url_method\" value=\"POST\" />\n"+
                statusUrl+
                "         <input type=\"hidden\" name=\"ac_status_url_method\" value=\"POST\" /> </br>\n"+
                userLogin +
                isOrderField+
                comments+
                "         <input id=\"btn\" type=\"submit\" VALUE =\"Продолжить\" />\n" +
                "</form>" +
                "<script>" +
                "function getUSD(){Android.onLoad(document.getElementById(\"input_usd\").value);}" +
                "document.getElementById(\"btn\").addEventListener(\"click\",getUSD);" +
                "</script>"



        val webView = dialog.findViewById<WebView>(R.id.dialog_full_screen_web_view)

        // The same pay_ok and no_pay resources used for the form's success and fail URLs are
        // passed to the WebView helper alongside the messages.
        val conv = getString(R.string.convert_money)
        val sucs = getString(R.string.convert_success)
        val unsuc = getString(R.string.convert_unsuccess)
        val payOk = getString(R.string.pay_ok_adv)
        val noPay = getString(R.string.no_pay_adv)
        // When only part of the amount was booked, the remainder becomes a deferred order with
        // showMessage false. When this block runs is decided by DialogHelper.
        DialogHelper.initConvertMoneyWebView(this, webView, form, dialog,conv,sucs,unsuc,payOk,noPay) {
            if(isLimitOver)
                createOrder(residueSumm!!,dialog,false)
        }
        // Dismissal clears the shared flag, so the timer stops at its next tick.
        dialog.setOnDismissListener { isTimerRunning = false }
        // 300000 ms is five minutes before the form closes with a timeout toast.
        dismissDialogTimer(dialog,300000)
        dialog.show()
    }

    /**
     * Builds the Perfect Money form the same way, but without a signature. The closing form tag
     * sits at the end of the amount string, so the pieces form one element only when joined.
     */
    fun pmConvert(email: String, name: String, summ: Float,isOrder: Int,order:String,text:String, comment: String, isLimitOver: Boolean,residueSumm: Float?){
        val dialog = DialogHelper.customShowDialog(this@ConvertMoneyActivity, R.layout.dialog_full_screen, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val accountPerfect  = "<input type=\"hidden\" name=\"PAYEE_ACCOUNT\" value=\"$email\">"
        val account = "<input type=\"hidden\" name=\"PAYEE_NAME\" value=\"$name\">"
        val info = "<span style=\"color:#FF0000\"> <b>  $text </b>  </span>\n"
        val amount = "<input type=\"text\" readonly=\"readonly\" name=\"PAYMENT_AMOUNT\" value=\"${Global.validateNumber(summ)}\"><BR>"+
                "<input type=\"hidden\" name=\"PAYMENT_UNITS\" value=\"USD\">"+
                "<input type=\"hidden\" name=\"STATUS_URL\" value=\"${getString(R.string.status_pm)}\">"+
                "<input type=\"hidden\" name=\"PAYMENT_URL\" value=\"${getString(R.string.pay_ok_pm)}\">"+
                "<input type=\"hidden\" name=\"PAYMENT_URL_METHOD\" value=\"POST\">"+
                "<input type=\"hidden\" name=\"NOPAYMENT_URL\" value=\"${getString(R.string.no_pay_pm)}\">"+
                "<input type=\"hidden\" name=\"NOPAYMENT_URL_METHOD\" value=\"POST\">"+
                "<input type=\"hidden\" name=\"SUGGESTED_MEMO\" value=\"$comment$uidLocal\"></br> </br>"+
                "<input type=\"hidden\" name=\"BAGGAGE_FIELDS\" value=\"USER_LOGIN IS_ORDER ORDER_ID\" /> </br>\n"+
                "<input type=\"hidden\" name=\"ORDER_ID\" value=\"$order\">"+
                "<input type=\"hidden\" name=\"USER_LOGIN\" value=\"${intent.getStringExtra(LOGIN)}\" /> </br>\n"+
                "<input type=\"hidden\" name=\"IS_ORDER\" value=\"$isOrder\" /> </br>\n"+
                "<input type=\"submit\" name=\"PAYMENT_METHOD\" value=\"Продолжить\"></form>"

        // The form tag opens here and is closed by the end of amount.
        val form = "<form action=\"https://perfectmoney.is/api/step1.asp\" method=\"POST\">$accountPerfect$account$info<br><br>$amount"

        val webView = dialog.findViewById<WebView>(R.id.dialog_full_screen_web_view)
        val conv = getString(R.string.convert_money)
        val sucs = getString(R.string.convert_success)
        val unsuc = getString(R.string.convert_unsuccess)
        val payOk = getString(R.string.pay_ok_pm)
        val noPay = getString(R.string.no_pay_pm)
        DialogHelper.initConvertMoneyWebView(this,webView, form, dialog,conv,sucs,unsuc,payOk,noPay){
            if(isLimitOver)
                createOrder(residueSumm!!,dialog,false)
        }
        dialog.setOnDismissListener { isTimerRunning = false }
        dismissDialogTimer(dialog,300000)
        dialog.show()
    }

    // Polls every 100 ms and closes the dialog once the given time has passed
    fun dismissDialogTimer(dialog: Dialog, time: Long) {
        // The flag belongs to the activity, so clearing it stops every pending timer at its next
        // tick, not just this one.
        isTimerRunning = true
        var timer:Runnable? = null
        val handler = Handler()
        val savedTime = System.currentTimeMillis()
        timer = Runnable {
            // The elapsed time is measured against the time this method was called, so the 100 ms
            // reschedules do not add drift.
            if (System.currentTimeMillis() - savedTime > time) {
                dialog.dismiss()
                toast(this@ConvertMoneyActivity,getString(R.string.pay_time_is_finished))
                handler.removeCallbacksAndMessages(timer)
                isTimerRunning = false
            }
            // Checked after the timeout branch, so the run that dismisses the dialog does not
            // reschedule itself.
            if (isTimerRunning) handler.postDelayed(timer, 100)
            Log.d("ZZZZ", "TIMER")
        }
        handler.post(timer)
    }

    /**
     * -1 for both sizes is the value of MATCH_PARENT. Accept closes the dialog and then calls
     * action(true); reject calls action(false) and then closes it. Closing the dialog any other
     * way calls action from nowhere in this code.
     */
    fun showLicenseDialog(action:(isAcceptLicense:Boolean) -> Unit){
        val dialog = DialogHelper.customShowDialog(this,R.layout.dialog_license,-1,-1)

        dialog.findViewById<View>(R.id.dialog_license_accept).setOnClickListener {
            dialog.dismiss()
            action(true)
        }
        dialog.findViewById<View>(R.id.dialog_license_reject).setOnClickListener {
            action(false)
            dialog.dismiss()
        }

        dialog.show()
    }
}
