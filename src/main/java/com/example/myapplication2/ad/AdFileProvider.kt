package com.example.myapplication2.ad

import androidx.core.content.FileProvider

/**
 * 自定义 FileProvider
 */
class AdFileProvider : FileProvider()
