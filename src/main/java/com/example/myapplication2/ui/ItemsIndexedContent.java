/*
 * Supplies the row body for a lazy indexed list of watch-log items. Each call takes the item at
 * the given index and draws a WatchHistoryCard whose click callback passes that item to
 * onItemClick. The callback is cached in the composer's remembered slot, so recomposition reuses
 * the same lambda until the item or onItemClick changes.
 */
package com.example.myapplication2.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;

import com.example.myapplication2.network.WatchLogItem;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function4;

public final class ItemsIndexedContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    private final List<WatchLogItem> items;
    private final Function1<? super WatchLogItem, Unit> onItemClick;

    // Renders one watch-history row; the click handler is remembered per item and callback.
    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        WatchLogItem item = items.get(index);
        composer.startReplaceGroup(403933353);
        // Plain | rather than || makes both changed() calls run on every pass.
        boolean invalid = composer.changed(onItemClick) | composer.changed(item);
        Object onClick = composer.rememberedValue();
        // Empty means nothing has been stored in this slot yet, as on first composition.
        if (invalid || onClick == Composer.Companion.getEmpty()) {
            onClick = (Function0<Unit>) () -> {
                onItemClick.invoke(item);
                return Unit.INSTANCE;
            };
            composer.updateRememberedValue(onClick);
        }
        WatchHistoryScreenKt.WatchHistoryCard(item, (Function0<Unit>) onClick, composer, 0);
        composer.endReplaceGroup();
        return Unit.INSTANCE;
    }

    public ItemsIndexedContent(List<WatchLogItem> items, Function1<? super WatchLogItem, Unit> onItemClick) {
        this.items = items;
        this.onItemClick = onItemClick;
    }
}
