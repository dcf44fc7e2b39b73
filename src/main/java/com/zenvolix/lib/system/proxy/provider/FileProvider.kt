/*
 * Maps files to content URIs and back. getUriForFile encodes a canonical path after a /root
 * prefix. Every other method turns the URI back into a File through fileOf before reading, opening
 * or deleting it.
 */
package com.zenvolix.lib.system.proxy.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/**
 * The host's file provider (`<host>.fv.FileProvider`): hands a virtual app's file to another app
 * (camera, installer) as `content://<authority>/root/<path>`, and serves that file back.
 */
class FileProvider : ContentProvider() {
    private var authority: String? = null

    override fun onCreate() = true

    /** The content URI of [file] under this provider's authority. */
    fun getUriForFile(file: File): Uri? {
        val path = runCatching { file.canonicalPath }.getOrNull() ?: return null
        // For /data/x/a b.txt the URI path becomes /root/data/x/a%20b.txt; slashes stay unencoded
        // so the path keeps its segments.
        return Uri.Builder().scheme("content").authority(authority).encodedPath("/root" + Uri.encode(path, "/")).build()
    }

    private fun fileOf(uri: Uri): File {
        val path = uri.path ?: ""
        if (!path.startsWith("/root/")) throw FileNotFoundException("not a file of this provider: $uri")
        // uri.path is already decoded, so stripping /root gives back /data/x/a b.txt for the
        // example above.
        return File(path.removePrefix("/root"))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val file = fileOf(uri)
        // With no projection the cursor offers the display name and size; any other requested
        // column gets null.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        return MatrixCursor(columns, 1).apply {
            // length() reports 0 for a missing file, so a query on a vanished file still answers
            // one row.
            addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else if (it == OpenableColumns.DISPLAY_NAME) file.name else null })
        }
    }

    override fun getType(uri: Uri): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileOf(uri).extension) ?: "application/octet-stream"

    /**
     * parseMode turns strings such as r, w, rw and wt into open flags and throws
     * IllegalArgumentException on any other mode.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("no insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("no update")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = if (fileOf(uri).delete()) 1 else 0

    companion object {
        /** A provider object that makes URIs under [authority]. */
        @JvmStatic
        fun create(context: Context, authority: String) = FileProvider().apply { this.authority = authority }
    }
}
