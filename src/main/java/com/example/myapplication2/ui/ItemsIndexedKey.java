/*
 * Turns a caller's two-argument key function into the one-argument index key a lazy list asks for.
 * It fetches the item at the index and passes both the index and the item to key.
 */
package com.example.myapplication2.ui;

import com.example.myapplication2.network.WatchLogItem;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ItemsIndexedKey implements Function1<Integer, Object> {
    private final Function2<? super Integer, ? super WatchLogItem, ?> key;
    private final List<WatchLogItem> items;

    @Override
    public Object invoke(Integer index) {
        return key.invoke(index, items.get(index));
    }

    public ItemsIndexedKey(Function2<? super Integer, ? super WatchLogItem, ?> key, List<WatchLogItem> items) {
        this.key = key;
        this.items = items;
    }
}
