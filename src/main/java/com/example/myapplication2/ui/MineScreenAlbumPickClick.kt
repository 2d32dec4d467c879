package com.example.myapplication2.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

internal class MineScreenAlbumPickClick(
    private val albumImagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val albumUploadCount: State<Int>,
) : () -> Unit {
    override fun invoke() {
        // The picker opens only while albumUploadCount is zero; otherwise a click does nothing.
        if (albumUploadCount.value == 0) {
            albumImagePicker.launch("image/*")
        }
    }
}
