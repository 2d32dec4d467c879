/*
 * Turns a two-argument key function into an index-only lookup over items.
 */
package com.example.myapplication2.ui

private class MyTeamItemKeyMapper(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
