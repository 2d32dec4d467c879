/*
 * Defines two record tabs as enum values, GEM and CASH.
 */
package com.example.myapplication2.ui

enum class RecordTab { GEM, CASH }
