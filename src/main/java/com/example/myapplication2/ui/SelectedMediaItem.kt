/*
 * Pairs a picked item's uri with its local path, video flag and thumbnail.
 */
package com.example.myapplication2.ui

import android.net.Uri

data class SelectedMediaItem(val uri: Uri, val localPath: String, val isVideo: Boolean = false, val thumbnailUri: Uri? = null)
