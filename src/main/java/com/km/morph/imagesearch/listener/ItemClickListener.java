package com.km.morph.imagesearch.listener;

import com.km.morph.imagesearch.model.WebSearchImageItem;

/**
 * Hears of a tap on a search result.
 */
public interface ItemClickListener {
    void onItemClick(WebSearchImageItem item);
}
