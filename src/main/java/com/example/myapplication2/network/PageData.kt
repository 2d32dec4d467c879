/*
 * A page of records with a total; records may come as list, data or rows.
 */
package com.example.myapplication2.network

import com.google.gson.annotations.SerializedName

data class PageData<T>(
    @SerializedName(value = "records", alternate = ["list", "data", "rows"])
    val records: List<T>? = emptyList(),
    val total: Int? = 0
)
