package com.example.myapplication2.ui

suspend fun fetchShortVideoGoldAwardNums() {
}
