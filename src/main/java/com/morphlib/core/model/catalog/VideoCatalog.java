/*
 * Holds the catalog's template list as Gson fills it; the list is null when the JSON has no
 * templates key.
 */
package com.morphlib.core.model.catalog;

import com.morphlib.core.model.VideoTemplate;

import java.util.List;

/**
 * The video-template catalog, morphvideos-catalog.json, read with Gson.
 */
public class VideoCatalog {

    private List<VideoTemplate> templates;

    public List<VideoTemplate> getTemplates() {
        return templates;
    }
}
