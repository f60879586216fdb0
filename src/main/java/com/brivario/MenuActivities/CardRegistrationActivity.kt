/*
 * Collects a user's registration details, checks them on the device and sends them to
 * Application.payment.registration, closing with RESULT_OK when its callback reports success.
 * onCreate sets up the country spinner and a phone field that rewrites itself as the user types.
 * It also wires buttons for submitting, going back, scanning a code and opening a contact page. A
 * scan started from the code button comes back through onActivityResult, which fills the card ID
 * field that the submit handler later reads. The views are looked up once in onCreate, so every
 * `!!` in the listeners depends on that having run first.
 */
package com.brivario.MenuActivities

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner

import com.google.zxing.integration.android.IntentIntegrator
import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.ERROR_ENGINEERING_WORKS
import com.brivario.ERROR_INCORRECT_INVITE_CODE
import com.brivario.ERROR_LOGIN_ALREADY_EXIST
import com.brivario.R
import com.brivario.Utils.Global
import com.brivario.Utils.toast

import java.util.Locale

class CardRegistrationActivity : BaseActivity() {
    private lateinit var spinner: Spinner
    /**
     * Nullable only until onCreate assigns them; every later access unwraps with `!!`.
     */
    private var email: EditText? = null
    private var password: EditText? = null
    private var name: EditText? = null
    private var secondName: EditText? = null
    private var phoneNumber: EditText? = null
    private var city: EditText? = null
    private var cardId: EditText? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_card_registration)

        spinner = findViewById(R.id.activity_card_registration_spinner)

        // The list must be mutable because a placeholder is inserted at index 0, so the spinner
        // starts on it and the submit check treats it as no country chosen.
        var allCountriesArray = Global.getAllCountries()

        allCountriesArray.add(0, getString(R.string.choose_country));

        // The closed spinner uses item_spinner, while the open list uses the platform dropdown
        // row.
        val spinnerAdapter = ArrayAdapter(this, R.layout.item_spinner, allCountriesArray)
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = spinnerAdapter


        email = findViewById(R.id.activity_card_registration_email)
        password = findViewById(R.id.activity_card_registration_password)
        name = findViewById(R.id.activity_card_registration_name)
        secondName = findViewById(R.id.activity_card_registration_second_name)
        phoneNumber = findViewById(R.id.activity_card_registration_phone_number)
        city = findViewById(R.id.activity_card_registration_city)
        // Lives outside the watcher, so each onTextChanged call overwrites the same variable with
        // the latest formatted value.
        var formatePhone: String? = ""
        // Reformats the typed number, showing dashes as spaces
        phoneNumber!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Before Lollipop the one-argument overload is used; later versions format against
                // the device locale's country code. When formatting yields null or empty, the
                // check below leaves the typed text as it is.
                formatePhone = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    PhoneNumberUtils.formatNumber(s.toString())
                } else {
                    PhoneNumberUtils.formatNumber(s.toString(), Locale.getDefault().country)
                }
                // The watcher detaches itself before setText, because setText would call
                // onTextChanged again and recurse. It reattaches only after the cursor is placed.
                phoneNumber!!.removeTextChangedListener(this)
                if (formatePhone != null && formatePhone!!.length > 0) {
                    formatePhone = formatePhone!!.replace("-", " ")
                    phoneNumber!!.setText(formatePhone)

                }
                // Puts the cursor at the end of the replaced text, so further typing appends.
                phoneNumber!!.setSelection(phoneNumber!!.text.length)
                phoneNumber!!.addTextChangedListener(this)
            }
        })
        cardId = findViewById(R.id.activity_card_registration_card_id)

        // The checks run top to bottom and only the first failing one shows a toast. The request
        // is sent only when every check passes.
        findViewById<View>(R.id.activity_card_registration_register_btn).setOnClickListener {
            when {
                email!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.toast_enter_email))
                !Patterns.EMAIL_ADDRESS.matcher(email!!.text.toString().trim()).matches() -> toast(this, getString(R.string.toast_enter_correct_email))
                // Only addresses whose domain is exactly gmail.com are accepted
                email!!.text.toString().trim().split("@").last().contains("gmail.com") && email!!.text.toString().trim().split("@").last().length != 9 || !email!!.text.toString().trim().split("@").last().contains("gmail.com") -> toast(this, getString(R.string.toast_please_enter_gmail))
                // Both password fields must be non-empty, at least six characters long and equal.
                // Passwords are not trimmed, so spaces count.
                password!!.text.isEmpty() -> toast(this, getString(R.string.toast_enter_password))
                findViewById<EditText>(R.id.activity_card_registration_password_repeat).text.isEmpty() -> toast(this, getString(R.string.toast_enter_password))
                password!!.text.toString().length < 6 -> toast(this, getString(R.string.toast_password_need_more_than_4_symbols))
                password!!.text.toString() != findViewById<EditText>(R.id.activity_card_registration_password_repeat).text.toString() -> toast(this, getString(R.string.toast_different_password))
                name!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.toast_enter_name))
                secondName!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.toast_enter_surname))
                phoneNumber!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.toast_enter_phone))
                // Matches the displayed text, so it sees the spaced form the watcher produced
                // rather than what was typed.
                !Patterns.PHONE.matcher(phoneNumber!!.text).matches() -> toast(this, getString(R.string.toast_enter_correct_phone))
                cardId!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.toast_enter_invite_ID))
                // Rejects the index 0 placeholder or an empty entry, so a real country must be
                // picked.
                spinner.selectedItem.toString().matches(getString(R.string.choose_country).toRegex()) || spinner.selectedItem.toString().isEmpty() -> toast(this, getString(R.string.choose_country))
                // The city is required because it is joined to the country, as in "Country, City",
                // to form the last registration argument.
                city!!.text.toString().trim().isEmpty() -> toast(this, getString(R.string.enter_city))

                else -> Application.payment.registration(
                        email!!.text.toString().trim(),
                        password!!.text.toString(),
                        cardId!!.text.toString().trim(),
                        name!!.text.toString().trim(),
                        secondName!!.text.toString().trim(),
                        phoneNumber!!.text.toString().trim(),
                        spinner.selectedItem.toString() + ", " + city!!.text.toString().trim()
                ) { isSuccess, resultCode ->
                    when {
                        // On success the caller receives RESULT_OK and this screen closes. Three
                        // known error codes map to toasts; any other failure code shows nothing.
                        isSuccess -> {
                            setResult(RESULT_OK)
                            finish()
                        }
                        resultCode == ERROR_LOGIN_ALREADY_EXIST -> toast(this, getString(R.string.toast_user_with_current_email_already_exist))
                        resultCode == ERROR_INCORRECT_INVITE_CODE -> toast(this, getString(R.string.toast_entered_invite_code_uncorrect))
                        resultCode == ERROR_ENGINEERING_WORKS -> toast(this, getString(R.string.error_engineering_works))
                    }

                }
            }
        }


        findViewById<View>(R.id.activity_card_registration_back).setOnClickListener {
            finish()
        }

        // Starts a scan that accepts all barcode formats, uses camera 0, beeps and keeps no image;
        // the result arrives in onActivityResult.
        findViewById<View>(R.id.activity_card_registration_qr).setOnClickListener {
            IntentIntegrator(this).apply {
                setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES)
                setPrompt("Сканирование QR-кода")
                setCameraId(0)
                setBeepEnabled(true)
                setBarcodeImageEnabled(false)
            }.initiateScan()
        }

        findViewById<View>(R.id.activity_card_registration_no_nlt).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("http://" + getString(R.string.contact_1))))
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // parseActivityResult returns null for results that are not the scanner's, and a result
        // with null contents leaves the card ID as it was, so only a scan that returns text
        // overwrites it.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            if (result.contents != null) {
                cardId!!.setText(result.contents)
            }
        }
    }


}
