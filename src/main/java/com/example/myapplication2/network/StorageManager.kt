/*
 * Wraps one private SharedPreferences file that holds consent, the token and a Gson-serialized
 * UserInfo. Every write uses apply, so it is queued and returns before it reaches disk.
 */
package com.example.myapplication2.network

import android.content.Context
import com.example.myapplication2.MyApplication
import com.google.gson.Gson

/**
 * The app's persisted state in SharedPreferences: privacy consent, login token and the logged-in
 * user.
 */
object StorageManager {
    private const val KEY_PRIVACY = "privacy_agreed"
    private const val KEY_TOKEN = "token"
    private const val KEY_USER = "user_info"

    /**
     * A getter, so the preferences are looked up on each use. That lookup needs
     * MyApplication.appContext to be set first.
     */
    private val prefs get() = MyApplication.appContext.getSharedPreferences("app_storage", Context.MODE_PRIVATE)

    fun isPrivacyAgreed(): Boolean = prefs.getBoolean(KEY_PRIVACY, false)

    fun setPrivacyAgreed() = prefs.edit().putBoolean(KEY_PRIVACY, true).apply()

    /**
     * A missing token reads as an empty string, never null.
     */
    val token: String get() = prefs.getString(KEY_TOKEN, "") ?: ""

    fun saveToken(token: String) = prefs.edit().putString(KEY_TOKEN, token).apply()

    fun clearToken() = prefs.edit().remove(KEY_TOKEN).apply()

    /**
     * Returns null when no user was saved.
     */
    fun getUserInfo(): UserInfo? =
        prefs.getString(KEY_USER, null)?.let { Gson().fromJson(it, UserInfo::class.java) }

    fun saveUserInfo(userInfo: UserInfo) = prefs.edit().putString(KEY_USER, Gson().toJson(userInfo)).apply()

    fun clearUserInfo() = prefs.edit().remove(KEY_USER).apply()
}
