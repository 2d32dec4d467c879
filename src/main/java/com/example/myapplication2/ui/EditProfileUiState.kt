package com.example.myapplication2.ui

/**
 * UI state for the profile editing screen.
 */
data class EditProfileUiState(
    val header: String = "",
    val nickName: String = "",
    val introduction: String = "",
    val like: String = "",
    val gender: String = "",
    val birth: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val mobile: String = "",
    val zodiac: String = "",
    val realProvince: String = "",
    val realCity: String = "",
    val realArea: String = "",
    val isLoading: Boolean = false,
    val toastMessage: String = ""
)
