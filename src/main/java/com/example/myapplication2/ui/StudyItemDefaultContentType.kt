package com.example.myapplication2.ui

/**
 * Returns null for every item, giving rows no content type.
 */
object StudyItemDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
