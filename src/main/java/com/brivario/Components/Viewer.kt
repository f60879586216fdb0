package com.brivario.Components

import android.content.Context
import android.os.Build
import android.os.Handler
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.CycleInterpolator
import android.view.animation.TranslateAnimation
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.brivario.Application
import com.brivario.R
import com.brivario.UserInfo
import com.brivario.Utils.DialogHelper
import java.util.Locale

class Viewer {

    companion object {

        /**
         * Initialise dialog to display basic info about user by
         * @param context => by what context dialog should be inited
         * @param user => user info
         * */
        fun initUserInfoDialog(context: Context, user: UserInfo) {
            val dialog = DialogHelper.customShowDialog(context, R.layout.dialog_user_contacs, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val linePhone = dialog.findViewById<View>(R.id.dialog_user_contacts_phone_line)
            val phone = dialog.findViewById<TextView>(R.id.dialog_user_contacts_phone)
            dialog.findViewById<TextView>(R.id.dialog_user_contacts_country).text = user.country
            dialog.findViewById<TextView>(R.id.dialog_user_contacts_email).text  = user.login
            val userPhone = user.phone
            // A null or empty phone hides both the phone text and its divider line, leaving no
            // blank row.
            if (userPhone != null && userPhone.isNotEmpty()) {
                var formatePhone: String?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The formatter is given the device locale's country so that local numbers are
                    // formatted for that region.
                    formatePhone = PhoneNumberUtils.formatNumber(userPhone, Locale.getDefault().country)
                } else {
                    @Suppress("DEPRECATION")
                    formatePhone = PhoneNumberUtils.formatNumber(userPhone)
                }
                // Formatting can yield null or empty for input it can't parse, so the raw number
                // is shown instead.
                if (formatePhone != null && formatePhone.isNotEmpty()) {
                    // Dashes become spaces, e.g. "555-1234" is shown as "555 1234".
                    formatePhone = formatePhone.replace("-", " ")
                    phone.text = formatePhone
                } else {
                    phone.text = userPhone
                }
            } else {
                phone.visibility = View.GONE
                linePhone.visibility = View.GONE
            }
            dialog.show()
        }

        /**
         * Initialise dialog to display text by
         * @param context => by what context dialog should be inited
         * @param text => text to display
         * */
        fun initTextInfoDialog(context: Context, text: String) {
            val dialog = DialogHelper.customShowDialog(context, R.layout.dialog_text_info, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            dialog.findViewById<TextView>(R.id.dialog_text_info_text).text = text
            dialog.show()
        }

        /**
         * Initialise dialog to display hint to user by
         * @param context => by what context dialog should be inited
         * @param text => text to display
         * @param flag => preference key that is set to false when user chooses not to show dialog again
         * @param isImageVisible => if image should be visible
         * */
        fun initAppInstructionDialog(context: Context, text: String, flag: String, isImageVisible: Boolean) {
            val dialog = DialogHelper.customShowDialog(context, R.layout.dialog_app_instruction, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val notShowMore = dialog.findViewById<CheckBox>(R.id.dialog_app_instruction_not_show_more)
            val image = dialog.findViewById<ImageView>(R.id.dialog_app_instruction_image)
            dialog.findViewById<View>(R.id.dialog_app_instruction_btn_ok)
                    .setOnClickListener {
                        // The preference is written only when the box is checked at OK. Closing
                        // the dialog any other way leaves it untouched.
                        if (notShowMore.isChecked) {
                            Application.payment.sharedPreferences.edit().putBoolean(flag, false).apply()
                        }
                        dialog.dismiss()
                    }

            if (isImageVisible) {
                image.visibility = View.VISIBLE

                // Posting defers this until after layout. Before then image.height may still be 0,
                // which would give a zero-distance animation.
                Handler().post {
                    // Moves from -height/20 to +height/10. For example, a height of 200 gives -10
                    // to 20 px.
                    val animation = TranslateAnimation(
                            0.0f, 0.0f,
                            ((-image.height).toFloat() / 20),
                            (image.height.toFloat() / 10)
                    )
                    animation.duration = 7000
                    // Ten cycles across 7000 ms gives one bounce every 700 ms.
                    animation.interpolator = CycleInterpolator(10.0f)
                    image.startAnimation(animation)
                }
            }
            dialog.findViewById<TextView>(R.id.dialog_app_instruction_text).text = text
            dialog.show()
        }
    }
}
