/*
 * A singleton content-type function that gives every item the same null type.
 */
package com.example.myapplication2.ui

object CategoryTabsDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and returns null for every item passed.
     */
    override fun invoke(item: Any?): Nothing? = null
}
