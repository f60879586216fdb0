/*
 * Static helpers: a country list with Russian display names and four names moved to the top,
 * number formatting to at most two decimals, queries on the top running activity, QR bitmaps drawn
 * with ZXing, notification building driven by sound and vibration preferences, and dp/px
 * conversion. Only makePushNotification reads shared state, taking preferences from
 * Application.payment on each call.
 */
package com.brivario.Utils

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import com.brivario.Application
import com.brivario.R

import java.util.Collections
import java.util.Locale

class Global {
    companion object {
        /**
         * Each ISO country code becomes a Locale whose name is displayed in Russian. The list is
         * sorted, then four names are removed and re-inserted at indexes 0–3 in a fixed order.
         * Removing by value drops only the first match, and a name that was absent is still added
         * at the front.
         */
        fun getAllCountries(): ArrayList<String> {
            val isoCountries = Locale.getISOCountries()
            val locales = isoCountries.mapTo(ArrayList<Locale>(isoCountries.size)) { Locale("ru", it) }
            val countries = ArrayList<String>()
            locales.mapTo(countries) { it.getDisplayCountry(Locale("RU")) }

            Collections.sort(countries)

            try {
                countries.remove("Россия")
                countries.remove("Украина")
                countries.remove("Беларусь")
                countries.remove("Финляндия")

                countries.add(0, "Россия")
                countries.add(1, "Украина")
                countries.add(2, "Беларусь")
                countries.add(3, "Финляндия")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return countries
        }

        /**
         * Whole values print without decimals; otherwise the digit count after the point in
         * Float.toString picks one or two decimals. For example, 2.5f gives "2.5", 3.14159f gives
         * "3.14" and 7.0f gives "7". The replace call turns a locale's decimal comma into a point.
         */
        fun validateNumber(course: Float): String {
            var correctCourse = ""
            if (course - course.toInt() > 0) {              //если остаток есть
                if (course.toString().split(".").last().length == 1) {     //если  кол-во знаков после точки = 1
                    correctCourse = String.format("%.1f", course)
                }
                if (course.toString().split(".").last().length == 2 || course.toString().split(".").last().length > 2) {
                    correctCourse = String.format("%.2f", course)
                }
            } else {//остатка нет
                correctCourse = course.toInt().toString()
            }
            return correctCourse.replace(",", ".")
        }

        /**
         * Returns the part after the last dot in the class name of the most recent task's top
         * activity.
         */
        fun getCurrentActivity(context: Context): String {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val taskInfo = am.getRunningTasks(1)
            val componentInfo = taskInfo[0].topActivity
            return componentInfo.className.split(".").last()
        }

        /**
         * True when the top activity of the most recent task belongs to the given package.
         */
        fun isForeground(context: Context, myPackage: String): Boolean {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val componentInfo = am.getRunningTasks(1)[0].topActivity
            return componentInfo.packageName == myPackage
        }

        /**
         * Encodes a 256x256 QR matrix and paints set modules black and the rest with color_white.
         * If encoding throws WriterException, the bitmap is never created and null is returned.
         */
        fun generateQRBitmap(content: String, context: Context): Bitmap? {
            var bitmap: Bitmap? = null
            val width = 256

            val height = width

            val writer = QRCodeWriter()
            try {
                val bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height)
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
                for (x in 0..width - 1) {
                    for (y in 0..height - 1) {
                        bitmap.setPixel(x, y, if (bitMatrix.get(x, y)) Color.BLACK else ContextCompat.getColor(context, R.color.color_white))
                    }
                }
            } catch (e: WriterException) {
                e.printStackTrace()
            }
            return bitmap
        }

        fun makePushNotification(context: Context, title: String?, body: String?): NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(context)

            builder.setSmallIcon(R.drawable.icon_push)
            builder.setContentTitle(title)
            builder.setContentText(body)

            // Sound and vibration stay on unless their preferences are false. The vibration
            // pattern waits 500 ms, vibrates 500 ms, then pauses 500 ms.
            if (Application.payment.sharedPreferences.getBoolean("SETTINGS_SOUND", true)) builder.setSound(Uri.parse("android.resource://" + context.packageName + "/" + R.raw.definite))
            builder.setAutoCancel(true)
            if (Application.payment.sharedPreferences.getBoolean("SETTINGS_VIBRATE", true)) builder.setVibrate(longArrayOf(500, 500, 500))


            // BigTextStyle lets a long body expand beyond one line.
            val style = NotificationCompat.BigTextStyle().bigText(body)
            builder.setStyle(style)
            return builder
        }

        /**
         * Divides by screen density, so at density 2.0, 100 px is 50 dp; pxFromDp multiplies back.
         */
        fun dpFromPx(context: Context, px: Float): Float {
            return px / context.resources.displayMetrics.density
        }

        fun pxFromDp(context: Context, dp: Float): Float {
            return dp * context.resources.displayMetrics.density
        }

    }
}
