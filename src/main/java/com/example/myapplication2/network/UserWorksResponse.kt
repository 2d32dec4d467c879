/*
 * Parses a works reply into a status code, a message and a nullable list read from the worksList
 * key.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class UserWorksResponse(val code: Int, val msg: String? = "", @SerializedName("worksList") val worksList: List<FeaturedItemModel>? = null)
