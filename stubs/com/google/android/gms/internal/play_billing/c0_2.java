package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play Billing's internal immutable list (the product list of
 * QueryProductDetailsParams).
 */
public final class c0_2 extends AbstractList {
    private final ArrayList items;

    private c0_2(List items) {
        this.items = new ArrayList(items);
    }

    public static c0_2 l(List items) {
        return new c0_2(items);
    }

    @Override
    public Object get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
