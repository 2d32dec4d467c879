package com.example.myapplication2.ui

/**
 * Returns null for every item, giving rows no explicit key.
 */
object StudyItemDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
