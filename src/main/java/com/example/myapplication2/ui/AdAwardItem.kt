/*
 * Holds an ad award's display text and whether it was claimed.
 */
package com.example.myapplication2.ui

data class AdAwardItem(val displayText: String, val isClaimed: Boolean)
