/*
 * Maps each index to a null key after a bounds-checked lookup.
 */
package com.example.myapplication2.ui

private class MyTeamItemNullKey(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]; return null
    }
}
