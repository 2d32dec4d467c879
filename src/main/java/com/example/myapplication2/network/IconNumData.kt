package com.example.myapplication2.network

class IconNumData
