package com.brivario.Utils

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class UriHelper {

    companion object {
        fun getImageFileFromUri(context: Context, uri: Uri): File {
            // A plain file path is tried first; the content resolver's DATA column is queried only
            // when no file exists there. Without a row or a path there, the missing file is returned.
            var image = File(uri.path)
            if (!image.exists()) {
                val cr = context.contentResolver
                cr.query(uri, arrayOf(MediaStore.Images.Media.DATA), null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    if (cursor.moveToFirst() && column >= 0) cursor.getString(column)?.let { image = File(it) }
                }
            }
            return image
        }

        // Downscales the image so its longer side is at most 1600 px and rewrites it in place as JPEG;
        // a failed write throws
        fun checkImageSize(image: File): File {

            // Files that cannot be decoded are returned untouched.
            val bmp: Bitmap? = BitmapFactory.decodeFile(image.absolutePath)

            if (bmp != null) {
                val maxSize = 1600f

                var bmpScaled: Bitmap? = null
                // Example: 4000x3000 gives 1600/4000 = 0.4, so 1600x1200; images already within
                // 1600 px keep scale >= 1 and are only re-encoded.
                var scale = maxSize / Math.max(bmp.width, bmp.height)

                if (scale < 1) {
                    bmpScaled = Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true)
                    // Recycled only when a scaled copy exists; otherwise bmpScaled is this same
                    // bitmap and is still needed.
                    bmp.recycle()
                } else
                    bmpScaled = bmp

                try {
                    FileOutputStream(image).use { out ->
                        // compress reports a failed write by returning false
                        if (!bmpScaled!!.compress(Bitmap.CompressFormat.JPEG, 90, out)) throw IOException("JPEG not written")
                        out.flush()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
            return image

        }

        fun convertFileToBitmap(imagePath: String): Bitmap? {

            val bmOptions = BitmapFactory.Options()
            bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888
            val bitmap = BitmapFactory.decodeFile(imagePath, bmOptions)

            return bitmap
        }

        fun createExternalCacheFile(activity: Activity, fileName: String, format: String): File {

            val file = File(activity.externalCacheDir, "$fileName.$format")
            return file
        }

        @Throws(IOException::class)
        fun writeBitmapToCacheFile(activity: Activity, bitmap: Bitmap, fileName: String): File {

            val file = createExternalCacheFile(activity, fileName, "png")
            FileOutputStream(file).use { fOut ->
                // PNG is lossless, so the quality value 90 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut)
                fOut.flush()
            }

            // Passing false makes the file readable by every user, not just the owner.
            file.setReadable(true, false)
            return file
        }
    }

}
