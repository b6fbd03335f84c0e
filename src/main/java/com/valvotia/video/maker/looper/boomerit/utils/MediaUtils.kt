/*
 * Saves a video to the shared Movies collection and builds ACTION_SEND intents for sharing a
 * content Uri. On Android 10 and later, saveToMediaStore inserts a row with a relative path and
 * streams the file into it. On earlier versions it copies the file to the public Movies directory
 * and registers that path. Both share functions wrap the one private sendIntent builder.
 */
package com.valvotia.video.maker.looper.boomerit.utils

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies the file at [path] into the device's video collection (Movies) under [fileName].
 */
fun saveToMediaStore(
    context: Context,
    path: String,
    fileName: String,
    description: String,
    mimeType: String
) {
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
        put(MediaStore.Video.Media.DESCRIPTION, description)
        put(MediaStore.Video.Media.MIME_TYPE, mimeType)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        // insert may return null, and the !! then throws NullPointerException to the caller.
        val uri = context.contentResolver.insert(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values
        )!!
        context.contentResolver.openOutputStream(uri)!!.use { output ->
            File(path).inputStream().use { it.copyTo(output) }
        }
    } else {
        @Suppress("DEPRECATION")
        val target = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), fileName
        )
        target.parentFile?.mkdirs()
        // Overwrites any file of the same name.
        File(path).copyTo(target, true)
        @Suppress("DEPRECATION")
        values.put(MediaStore.Video.Media.DATA, target.absolutePath)
        context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
    }
}

fun shareVideo(context: Context, uri: Uri) {
    context.startActivity(Intent.createChooser(sendIntent(uri, "video/mp4"), null))
}

/**
 * Sends the media at [uri] to the Instagram app, as a video when [isVideo] is true, else as an image.
 */
fun shareToInstagram(context: Context, uri: Uri, isVideo: Boolean) {
    // setPackage limits the intent to that app, and startActivity throws ActivityNotFoundException
    // when the app isn't installed.
    val intent = sendIntent(uri, if (isVideo) "video/*" else "image/*").setPackage(INSTAGRAM_PACKAGE)
    context.startActivity(intent)
}

private fun sendIntent(uri: Uri, mimeType: String) = Intent(Intent.ACTION_SEND).apply {
    type = mimeType
    putExtra(Intent.EXTRA_STREAM, uri)
    // Lets the receiving app read the content Uri without a permission of its own.
    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
}

private const val INSTAGRAM_PACKAGE = "com.instagram.android"
