/*
 * Shows a screen where the user can change their password, phone number and two codes (a "cash"
 * code and a "cash PM" code), each through Application.payment.updateUser. onCreate reads the
 * current values from the launching intent, wires two TextWatchers that reformat the phone and
 * cash fields as the user types, fills in the fields, and sets up one click handler per change
 * group. Each handler checks its input locally and then calls updateUser. If the reply is
 * ERROR_CONFIRM_PIN, it opens a confirmation dialog and repeats the same call with the entered
 * code. After a successful phone or code change, all three current values are written into
 * callBackIntent as the activity result.
 */
package com.brivario.MenuActivities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.ERROR_CONFIRM_PIN
import com.brivario.ERROR_PASSWORD_INCORRECT
import com.brivario.ERROR_PIN_IS_NOT_CORRECT
import com.brivario.R
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.toast
import java.util.Locale

class PersonalDataActivity : BaseActivity() {

    /**
     * The four clickable groups that submit a change; the lateinit views below are all bound in
     * onCreate before any listener can fire.
     */
    private lateinit var changeCashPM: ViewGroup
    private lateinit var changeCash: ViewGroup
    private lateinit var changePhone: ViewGroup
    private lateinit var changePassword: ViewGroup

    private lateinit var oldPassword: EditText
    private lateinit var newPassword: EditText
    private lateinit var repeatPassword: EditText
    private lateinit var phone: EditText

    /**
     * Input for the code that the watcher below groups into blocks of four digits; cashPM gets no
     * such formatting.
     */
    private lateinit var cash: EditText
    private lateinit var cashPM: EditText
    /**
     * One Intent reused for every result, so extras from earlier successful changes stay on it as
     * later ones are added.
     */
    private lateinit var callBackIntent: Intent
    /**
     * Current values, first taken from the launching intent and then replaced after each
     * successful change, so the result extras carry the latest values.
     */
    var pmCodeLocal: String? = null
    var ucodeLocal: String? = null
    var phoneLocal: String? = null
    /**
     * Extra keys used both to read the launching intent and to write the result; NAME is only
     * read, for the title.
     */
    companion object {
        const val UCODE = "UCODE"
        const val PMCODE = "PMCODE"
        const val PHONE = "PHONE"
        const val NAME = "NAME"
    }
    /**
     * Watchers are added before the fields are prefilled, so the prefilled phone and cash values
     * pass through the same formatting as typed input.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_personal_data)

        ucodeLocal = intent.getStringExtra(UCODE)
        pmCodeLocal = intent.getStringExtra(PMCODE)
        phoneLocal = intent.getStringExtra(PHONE)

        // Finishing does not set a result itself; the caller gets RESULT_OK only if
        // setDataToCallBackIntent ran earlier, otherwise Android's default cancelled result.
        findViewById<View>(R.id.activity_personal_data_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.activity_personal_data_name).text = intent.getStringExtra(NAME)
        callBackIntent = Intent()

        oldPassword = findViewById(R.id.dialog_personal_data_password)
        newPassword = findViewById(R.id.dialog_personal_data_password_new)
        repeatPassword = findViewById(R.id.dialog_personal_data_password_repeat)
        phone = findViewById(R.id.dialog_personal_data_phone)
        cash = findViewById(R.id.dialog_personal_data_cash)
        cashPM = findViewById(R.id.dialog_personal_data_cash_pm)

        changePassword = findViewById(R.id.dialog_personal_data_change_password)
        changePhone = findViewById(R.id.dialog_personal_data_change_phone)
        changeCash = findViewById(R.id.dialog_personal_data_change_cash)
        changeCashPM = findViewById(R.id.dialog_personal_data_change_cash_pm)

        // Kept outside the watcher so each onTextChanged call overwrites the same variable; it is
        // nullable because formatNumber can return null.
        var formatePhone: String? = ""
        phone.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(
                s: CharSequence,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // On API 21 and up, formatting uses the device locale's country; older versions
                // fall back to the one-argument overload.
                formatePhone = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PhoneNumberUtils.formatNumber(s.toString(), Locale.getDefault().country)
                }else{
                    PhoneNumberUtils.formatNumber(s.toString())
                }
                // The listener is removed around setText so the programmatic edit does not call
                // onTextChanged again and loop. Hyphens from the formatter are turned into spaces,
                // so "555-1234" becomes "555 1234", and the cursor moves to the end.
                if (formatePhone != null && formatePhone?.length ?: 0 > 0) {
                    phone.removeTextChangedListener(this)
                    formatePhone = formatePhone!!.replace("-", " ")
                    phone.setText(formatePhone)
                    phone.setSelection(phone.text.length)
                    phone.addTextChangedListener(this)
                }else{
                    phone.removeTextChangedListener(this)
                    phone.setSelection(phone.text.length)
                    phone.addTextChangedListener(this)
                }
            }
        })

        // Holds the field text as it was just before the current edit, which lets onTextChanged
        // tell typing forward from deleting.
        var beforeTextChangedCash = ""
        cash.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                beforeTextChangedCash = s.toString()
            }

            // Inserts a space after the 4th and 9th characters while typing, so input grows into
            // "1234 5678 9012". Each rewrite detaches this watcher first so setText does not
            // recurse.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                // Reaching 4 characters by typing (from 3) appends a space: "1234" becomes "1234
                // ". Reaching 4 by deleting the trailing space (previous length 5) rewrites the
                // same text, so the space is not put back and the user can keep deleting.
                if ((s.toString().length == 4)) {
                    if (beforeTextChangedCash.length != 5) {
                        cash.removeTextChangedListener(this)
                        cash.setText(s.toString().substring(0, 4) + " ")
                        cash.setSelection(cash.text.length)
                        cash.addTextChangedListener(this)
                    }else{
                        cash.removeTextChangedListener(this)
                        cash.setText(s.toString())
                        cash.setSelection(cash.text.length)
                        cash.addTextChangedListener(this)
                    }
                }
                // Covers a 5th character typed right after "1234" with no space, for example after
                // a deletion: "12345" becomes "1234 5".
                if ((s.toString().length == 5) && (beforeTextChangedCash.length == 4)) {
                    cash.removeTextChangedListener(this)
                    cash.setText(s.toString().substring(0, 4) + " " + s.toString().substring(4))
                    cash.setSelection(cash.text.length)
                    cash.addTextChangedListener(this)
                }
                // Same rule as the 4-character case, one group later: "1234 5678" becomes "1234
                // 5678 ", unless the user just deleted from 10 characters.
                if ((s.toString().length == 9)) {
                    if (beforeTextChangedCash.length != 10) {
                        cash.removeTextChangedListener(this)
                        cash.setText(s.toString().substring(0, 9) + " ")
                        cash.setSelection(cash.text.length)
                        cash.addTextChangedListener(this)
                    }else{
                        cash.removeTextChangedListener(this)
                        cash.setText(s.toString())
                        cash.setSelection(cash.text.length)
                        cash.addTextChangedListener(this)
                    }
                }
                // A 10th character typed after "1234 5678" with no space is split out: "1234
                // 56789" becomes "1234 5678 9".
                if ((s.toString().length == 10) && (beforeTextChangedCash.length == 9)) {
                    cash.removeTextChangedListener(this)
                    cash.setText(s.toString().substring(0, 9) + " " + s.toString().substring(9))
                    cash.setSelection(cash.text.length)
                    cash.addTextChangedListener(this)
                }
                // Once the text has exactly 12 characters other than "U" and spaces, it is rebuilt
                // as three groups of four. For example, a pasted "123456789012" becomes "1234 5678
                // 9012", which is 14 characters long.
                if ((s.toString().replace("U", "").replace(" ", "").length == 12)) {
                    cash.removeTextChangedListener(this)
                    cash.setText(s.toString().replace("U", "").replace(" ", "").substring(0, 4) + " " + s.toString().replace("U", "").replace(" ", "").substring(4, 8) + " " + s.toString().replace("U", "").replace(" ", "").substring(8, 12))
                    cash.setSelection(cash.text.length)
                    cash.addTextChangedListener(this)
                }
                // More than 12 such characters are cut to the first 12 and grouped the same way. A
                // 14-character LengthFilter then blocks further typing, since the grouped form
                // already fills it.
                if ((s.toString().replace("U", "").replace(" ", "").length > 12)) {
                    cash.removeTextChangedListener(this)
                    cash.setText(s.toString().replace("U", "").replace(" ", "").substring(0, 4) + " " + s.toString().replace("U", "").replace(" ", "").substring(4, 8) + " " + s.toString().replace("U", "").replace(" ", "").substring(8, 12))
                    cash.setSelection(cash.text.length)
                    cash.addTextChangedListener(this)

                    cash.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(14))
                }
                // Below 12 characters the limit is relaxed to 50, so deleting after hitting the
                // cap lets the user type again.
                if ((s.toString().replace("U", "").replace(" ", "").length < 12)) {
                    cash.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(50))
                }
            }
        })

        // The stored phone is shown only if it is non-empty and not "0"; otherwise the field stays
        // empty and a hint is shown instead.
        if (phoneLocal != null && phoneLocal!!.isNotEmpty() && phoneLocal != "0") {
            phone.setText(phoneLocal)
        }else{
            phone.hint = getString(R.string.toast_phone_is_absent)
        }
        if (ucodeLocal != null && ucodeLocal != "0" && ucodeLocal != "") {
            // Any "U" is removed before display, and this setText also runs the cash watcher
            // above, so a 12-digit value shows up grouped.
            cash.setText(ucodeLocal!!.replace("U", "").trim())
        }else{
            cash.hint = getString(R.string.toast_cash_is_absent)
        }

        if (pmCodeLocal != null && pmCodeLocal != "0" && pmCodeLocal != "") {
            // cashPM has no watcher, so the value is shown exactly as stored, minus any "U" and
            // surrounding whitespace.
            cashPM.setText(pmCodeLocal!!.replace("U", "").trim())
        }else{
            cashPM.hint = getString(R.string.toast_cash_is_absent)
        }

        // Local checks run in this order, and each failure gives its own toast: all three fields
        // filled, new password equal to the repeat, new password at least 6 characters.
        changePassword.setOnClickListener {
            if (oldPassword.text.isNotEmpty() && newPassword.text.isNotEmpty() && repeatPassword.text.isNotEmpty()) {
                if (newPassword.text.toString() == repeatPassword.text.toString()) {
                    if (newPassword.text.toString().length >= 6) {
                        // The old and new passwords go in the fourth and fifth arguments, with the
                        // other slots null; the sixth slot, the confirmation code, is null on this
                        // first attempt.
                        Application.payment.updateUser(
                            null,
                            null,
                            null,
                            oldPassword.text.toString(),
                            newPassword.text.toString(),
                            null
                        ) { success, error ->
                            if (success) {
                                // Clearing all three fields after success keeps the old password
                                // from sitting in the form.
                                toast(getString(R.string.toast_password_change_success))
                                oldPassword.text.clear()
                                newPassword.text.clear()
                                repeatPassword.text.clear()
                            }else{
                                // Only two error values get a reaction here; any other failure
                                // closes silently with no message.
                                if (error == ERROR_PASSWORD_INCORRECT) {
                                    toast(getString(R.string.toast_old_password_uncorrect))
                                }else if (error == ERROR_CONFIRM_PIN) {
                                    // The dialog only collects a code and sends it with the same
                                    // passwords; the passwords are read from the fields again when
                                    // the button is pressed.
                                    val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                                    dialog.findViewById<View>(R.id.dialog_confirm_code_send).setOnClickListener {
                                        Application.payment.updateUser(
                                            null,
                                            null,
                                            null,
                                            oldPassword.text.toString(),
                                            newPassword.text.toString(),
                                            dialog.findViewById<EditText>(R.id.dialog_confirm_code).text.toString()
                                        ) { success, error ->
                                            if (success) {
                                                toast(getString(R.string.toast_password_change_success))
                                                oldPassword.text.clear()
                                                newPassword.text.clear()
                                                repeatPassword.text.clear()

                                                dialog.dismiss()
                                            }else if (error == ERROR_PIN_IS_NOT_CORRECT) {
                                                toast(getString(R.string.pin_code_uncorrect))
                                            }
                                        }
                                    }

                                    dialog.show()
                                }
                            }
                        }
                    }else{
                        toast(getString(R.string.toast_password_need_more_than_4_symbols))
                    }
                }else{
                    toast(getString(R.string.toast_different_password))
                }
            }else{
                toast(getString(R.string.toast_enter_password_fields))
            }
        }

        // The phone text is checked against Android's Patterns.PHONE. It is sent as formatted,
        // with spaces, in the third argument.
        changePhone.setOnClickListener {
            if (Patterns.PHONE.matcher(phone.text.toString()).matches() && phone.text.isNotEmpty()) {
                Application.payment.updateUser(null, null, phone.text.toString(), null, null, null) { success, error ->
                    if (success) {
                        // After success, all three current values are written to the result, not
                        // only the phone, so the caller gets the whole set on the reused intent.
                        // Spaces are removed from the two codes.
                        phoneLocal = phone.text.toString()
                        setDataToCallBackIntent(PHONE, phone.text.toString(), callBackIntent)
                        setDataToCallBackIntent(UCODE, ucodeLocal.toString().replace(" ", ""), callBackIntent)
                        setDataToCallBackIntent(PMCODE, pmCodeLocal.toString().replace(" ", ""), callBackIntent)
                        toast(getString(R.string.toast_phone_change_success))
                    }else{
                        if (error == ERROR_CONFIRM_PIN) {
                            // Same confirmation path as for the password: the same update is
                            // repeated with the dialog's code in the sixth argument.
                            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                            dialog.findViewById<View>(R.id.dialog_confirm_code_send).setOnClickListener {
                                Application.payment.updateUser(null, null, phone.text.toString(), null, null, dialog.findViewById<EditText>(R.id.dialog_confirm_code).text.toString()) { success, error ->
                                    if (success) {
                                        // This must match the first success branch above, since
                                        // either path can be the one that finishes the change.
                                        phoneLocal = phone.text.toString()
                                        setDataToCallBackIntent(PHONE, phone.text.toString(), callBackIntent)
                                        setDataToCallBackIntent(UCODE, ucodeLocal.toString().replace(" ", ""), callBackIntent)
                                        setDataToCallBackIntent(PMCODE, pmCodeLocal.toString().replace(" ", ""), callBackIntent)
                                        toast(getString(R.string.toast_phone_change_success))

                                        dialog.dismiss()
                                    }else{
                                        if (error == ERROR_PIN_IS_NOT_CORRECT) {
                                            toast(getString(R.string.pin_code_uncorrect))
                                        }
                                    }
                                }
                            }

                            dialog.show()
                        }
                    }
                }
            }else{
                toast(getString(R.string.toast_enter_correct_phone))
            }
        }

        // The cash code is sent in the second argument, with "U" put in front and the grouping
        // spaces removed.
        changeCash.setOnClickListener {
            if (cash.text.isNotEmpty()) {
                // A length of 14 after trimming matches the full grouped form built by the
                // watcher, for example "1234 5678 9012", which is 12 digits plus two spaces.
                if (cash.text.trim().length == 14) {
                    Application.payment.updateUser(null, "U" + cash.text.toString().replace(" ", ""), null, null, null, null){ success, error ->
                        if (success) {
                            // Stored without spaces and without the "U" prefix that was sent,
                            // matching how the field was prefilled.
                            ucodeLocal = cash.text.toString().replace(" ", "")
                            setDataToCallBackIntent(UCODE, cash.text.toString().replace(" ", ""), callBackIntent)
                            // phoneLocal is passed through unchanged, while the two codes have
                            // their spaces stripped.
                            setDataToCallBackIntent(PHONE, phoneLocal.toString(), callBackIntent)
                            setDataToCallBackIntent(PMCODE, pmCodeLocal.toString().replace(" ", ""), callBackIntent)
                            toast(getString(R.string.toast_cash_number_change_success))
                        }else{
                            if (error == ERROR_CONFIRM_PIN) {
                                // Same confirmation flow: the code from the dialog goes in the
                                // sixth argument, and the cash value is read from the field again
                                // when the button is pressed.
                                val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                                dialog.findViewById<View>(R.id.dialog_confirm_code_send).setOnClickListener {
                                    Application.payment.updateUser(null, "U" + cash.text.toString().replace(" ", ""), null, null, null, dialog.findViewById<EditText>(R.id.dialog_confirm_code).text.toString()) { success, error ->
                                        if (success) {
                                            // This must stay the same as the success branch of the
                                            // first attempt, so both paths leave the same local
                                            // value and result extras.
                                            ucodeLocal = cash.text.toString().replace(" ", "")
                                            setDataToCallBackIntent(UCODE, cash.text.toString().replace(" ", ""), callBackIntent)
                                            setDataToCallBackIntent(PHONE, phoneLocal.toString(), callBackIntent)
                                            setDataToCallBackIntent(PMCODE, pmCodeLocal.toString().replace(" ", ""), callBackIntent)
                                            toast(getString(R.string.toast_cash_number_change_success))

                                            dialog.dismiss()
                                        }else{
                                            if (error == ERROR_PIN_IS_NOT_CORRECT) {
                                                toast(getString(R.string.pin_code_uncorrect))
                                            }
                                        }
                                    }
                                }

                                dialog.show()
                            }
                        }
                    }
                }else{
                    toast(getString(R.string.toast_cash_need_12_symbols))
                }
            }else{
                toast(getString(R.string.toast_enter_cash))
            }
        }

        // The PM code goes in the first argument, with "U" in front and all spaces removed.
        changeCashPM.setOnClickListener {
            if (cashPM.text.isNotEmpty()) {
                // Only 7 or 8 characters after trimming are accepted. Spaces inside the text still
                // count here but are removed before sending, so "1234 567" passes the check and is
                // sent as "U1234567".
                if ((cashPM.text.trim().length == 8) || (cashPM.text.trim().length == 7)) {
                    Application.payment.updateUser("U" + cashPM.text.toString().replace(" ", ""), null, null, null, null, null){ success, error ->
                        if (success) {
                            // Stored without the "U" prefix and without spaces; the other two
                            // values in the result come from the local fields.
                            pmCodeLocal = cashPM.text.toString().replace(" ", "")
                            setDataToCallBackIntent(UCODE, ucodeLocal.toString().replace(" ", ""), callBackIntent)
                            setDataToCallBackIntent(PHONE, phoneLocal.toString(), callBackIntent)
                            setDataToCallBackIntent(PMCODE, cashPM.text.toString().replace(" ", ""), callBackIntent)
                            toast(getString(R.string.toast_cash_number_change_success))
                        }else{
                            if (error == ERROR_CONFIRM_PIN) {
                                // Confirmation flow as above: the same PM update is repeated with
                                // the entered code, and the dialog stays open if the code is
                                // wrong.
                                val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_confirm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                                dialog.findViewById<View>(R.id.dialog_confirm_code_send).setOnClickListener {
                                    Application.payment.updateUser("U" + cashPM.text.toString().replace(" ", ""), null, null, null, null, dialog.findViewById<EditText>(R.id.dialog_confirm_code).text.toString()) { success, error ->
                                        if (success) {
                                            // Must match the success branch of the first attempt
                                            // above.
                                            pmCodeLocal = cashPM.text.toString().replace(" ", "")
                                            setDataToCallBackIntent(UCODE, ucodeLocal.toString().replace(" ", ""), callBackIntent)
                                            setDataToCallBackIntent(PHONE, phoneLocal.toString(), callBackIntent)
                                            setDataToCallBackIntent(PMCODE, cashPM.text.toString().replace(" ", ""), callBackIntent)
                                            toast(getString(R.string.toast_cash_number_change_success))

                                            dialog.dismiss()
                                        }else{
                                            if (error == ERROR_PIN_IS_NOT_CORRECT) {
                                                toast(getString(R.string.pin_code_uncorrect))
                                            }
                                        }
                                    }
                                }

                                dialog.show()
                            }
                        }
                    }
                }else{
                    toast(getString(R.string.toast_cash_need_correct))
                }
            }else{
                toast(getString(R.string.toast_enter_cash))
            }
        }
    }

    /**
     * Adds or replaces one extra on the given intent and sets it, again, as the RESULT_OK result.
     * Because callers always pass callBackIntent, the result accumulates every value set so far,
     * and the last call's state is what the caller receives.
     */
    fun setDataToCallBackIntent(name: String, value: String, intent: Intent) {
        intent.putExtra(name, value)
        setResult(Activity.RESULT_OK, intent)
    }


}
