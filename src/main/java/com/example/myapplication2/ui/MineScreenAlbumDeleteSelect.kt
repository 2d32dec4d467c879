package com.example.myapplication2.ui

import androidx.compose.runtime.MutableState
import com.example.myapplication2.network.AlbumPicItem

/**
 * The picture is captured at construction; a click stores it in albumDeleteTarget.
 */
internal class MineScreenAlbumDeleteSelect(
    private val pic: AlbumPicItem,
    private val albumDeleteTarget: MutableState<AlbumPicItem?>,
) : () -> Unit {
    override fun invoke() {
        albumDeleteTarget.value = pic
    }
}
