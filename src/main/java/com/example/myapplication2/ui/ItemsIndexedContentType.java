package com.example.myapplication2.ui;

import com.example.myapplication2.network.WatchLogItem;

import java.util.List;

import kotlin.jvm.functions.Function1;

/**
 * Every index gets the same null content type.
 */
public final class ItemsIndexedContentType implements Function1<Integer, Object> {
    private final List<WatchLogItem> items;

    // Items have no content type; the element is still looked up for the index.
    @Override
    public Object invoke(Integer index) {
        // The lookup still throws for an index outside items.
        items.get(index);
        return null;
    }

    public ItemsIndexedContentType(List<WatchLogItem> items) {
        this.items = items;
    }
}
