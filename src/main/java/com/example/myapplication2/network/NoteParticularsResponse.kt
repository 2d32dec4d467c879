/*
 * Wraps a note-detail reply: status code, message and nullable data.
 */
package com.example.myapplication2.network

data class NoteParticularsResponse(
    val code: Int,
    val msg: String? = "",
    val data: NoteParticularsData? = null
)
