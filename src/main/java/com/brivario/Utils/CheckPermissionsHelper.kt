/*
 * Runs a runtime-permission request as two calls. checkPermissions either reports success at once,
 * or stores the callback in the shared companion field and asks the system. The activity's
 * permission-result handler must then pass the grant results to permissionsRequest. Only a full
 * grant invokes the callback, with true. A denial clears the callback without calling it and shows
 * a toast or a settings dialog instead.
 */
package com.brivario.Utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.widget.Toast

import com.brivario.R

class CheckPermissionsHelper {

    companion object {

        // TODO typealias
        private var permissionsResultCallback: ((isGranted: Boolean) -> Unit)? = null

        fun checkPermissions(activity: Activity, permissions: Array<String>, requestCode: Int, message: String, permissionsResultCallback: (isGranted: Boolean) -> Unit) {
            // An empty permissions array counts as all granted, so the callback gets true at once.
            val allPermissionsGranted: Boolean = permissions.all { permission ->

                val permissionResult = ContextCompat.checkSelfPermission(activity, permission)

                permissionResult == PackageManager.PERMISSION_GRANTED
            }
            // TODO Безликие аргументы (Отсутствие читаемости кода)
            if (allPermissionsGranted) permissionsResultCallback.invoke(true) else {
                // This is a single static slot, so a second request made before the result arrives
                // replaces the first callback.
                this.permissionsResultCallback = permissionsResultCallback
                val shouldShowRationale: Boolean = permissions.any { permission ->
                    ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
                }
                // TODO Лучше использовать when
                if (shouldShowRationale) {
                    // Cancel here dismisses without requesting, so the callback stays stored until
                    // the next call overwrites it.
                    AlertDialog.Builder(activity)
                            .setCancelable(false)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_ok, { dialog, which ->
                                ActivityCompat.requestPermissions(activity, permissions, requestCode)
                            })
                            .setNegativeButton(R.string.dialog_cancel, { dialog, which ->
                                dialog.dismiss()
                            })
                            .show()

                    // TODO Последнее возвращаемое значение передаётся явно не нужно
                    return@checkPermissions
                } else {
                    ActivityCompat.requestPermissions(activity, permissions, requestCode)
                }
            }
        }

        fun permissionsRequest(activity: Activity, permissions: ArrayList<String>, message: String, grantResults: IntArray) {
            // An empty grantResults, as when the request is interrupted, is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults.all { result -> result == PackageManager.PERMISSION_GRANTED }) {
                // Precondition: checkPermissions must have stored a callback first, otherwise the
                // !! throws.
                permissionsResultCallback!!.invoke(true)
                permissionsResultCallback = null
            } else {
                // If a rationale is still allowed after a denial, the user declined only once.
                // False typically means they chose not to be asked again, so only the settings
                // screen can grant the permission.
                val mayShowRationale: Boolean = permissions.any { result -> ActivityCompat.shouldShowRequestPermissionRationale(activity, result) }

                if (mayShowRationale) Toast.makeText(activity, "Разрешение отклонено", Toast.LENGTH_SHORT).show() else {
                    AlertDialog.Builder(activity)
                            .setMessage(message)
                            .setPositiveButton(R.string.dialog_ok, { dialog, which ->
                                dialog.dismiss()
                                // Opens this app's system details screen, identified by a package:
                                // URI.
                                activity.startActivity(Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", activity.packageName, null)
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                            })
                            .setNegativeButton(R.string.dialog_cancel, { dialog, which ->
                                dialog.dismiss()
                            })
                            .show()
                }

                permissionsResultCallback = null
            }
        }
    }
}
