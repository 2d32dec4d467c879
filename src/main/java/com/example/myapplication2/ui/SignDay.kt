/*
 * Pairs a name with num, both stored as plain strings.
 */
package com.example.myapplication2.ui

data class SignDay(val name: String, val num: String)
