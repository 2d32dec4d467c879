/*
 * Holds one tab's title, icon pair, optional badge text and dot flag.
 */
package com.example.myapplication2.ui

data class TabItem(
    val title: String,
    val inactiveIcon: String,
    val activeIcon: String,
    val badge: String? = null,
    val hasDot: Boolean = false
)
