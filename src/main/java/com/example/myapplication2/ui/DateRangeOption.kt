package com.example.myapplication2.ui

// 日期范围选项
data class DateRangeOption(val text: String, val begin: String, val end: String)
