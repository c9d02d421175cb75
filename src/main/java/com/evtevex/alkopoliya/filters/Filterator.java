/*
 * Contract for a filter that is configured with a parameter object and then tests items.
 */
package com.evtevex.alkopoliya.filters;

public interface Filterator<PARAM, ITEM> {
    boolean isFiltering();
    void setFilterParam(final PARAM param);
    PARAM getFilterParam();
    boolean isMatch(final ITEM data);
}
