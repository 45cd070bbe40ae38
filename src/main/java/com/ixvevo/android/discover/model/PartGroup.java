package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.signal.collection.SignalingMap;

/**
 * Content that holds folio parts, keyed by part id: a Folio or one of its Sections.
 */
public interface PartGroup<T> extends Content<T> {
    public SignalingMap<String, FolioPart<?>> getPartsMap();
}
