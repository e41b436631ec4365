/*
 * Contract for adapters that narrow their shown items by a search string.
 */
package com.zalleria.ui.adapters;

public interface FilterableAdapter {
    void filter(String string);
}
