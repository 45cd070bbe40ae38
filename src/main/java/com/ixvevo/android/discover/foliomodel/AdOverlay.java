/*
 * Holds ad slot settings; every field starts empty rather than null, and the linked set and map
 * types keep keywords and key-value pairs in the order they were added.
 */
package com.ixvevo.android.discover.foliomodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay
{
    public String provider;
    public Set<String> keywords;
    public Set<String> blockingKeywords;
    public String slotName;
    public Map<String, String> keyValues;

    public AdOverlay(String id)
    {
        super(id);

        provider = "";
        slotName = "";
        keywords = new LinkedHashSet<String>();
        blockingKeywords = new LinkedHashSet<String>();
        keyValues = new LinkedHashMap<String, String>();
    }
};
