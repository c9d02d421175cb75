/*
 * Filters task-set field data by a SotFieldDataFilterParam. The parameter first narrows items by
 * the alcohol flag, then admits an item only if it shares at least one enabled category with the
 * parameter. isFiltering tells callers whether applying the filter can change anything at all.
 */
package com.evtevex.alkopoliya.filters;

import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

public class SotFieldDataFilter implements Filterator<SotFieldDataFilterParam, SetOfTasksFieldData> {
    private SotFieldDataFilterParam param = new SotFieldDataFilterParam();

    @Override
    public void setFilterParam(final SotFieldDataFilterParam param) {
        this.param = param;
    }

    @Override
    public SotFieldDataFilterParam getFilterParam() {
        return this.param;
    }

    @Override
    public boolean isFiltering() {
        // A null parameter, or one whose nine flags are all on or all off, counts as not
        // filtering; the default parameter has all flags on, so a new filter is not filtering.
        return param != null && !param.areAllParamsTheSame();
    }

    @Override
    public boolean isMatch(final SetOfTasksFieldData data) {
        // The alcohol test applies only when exactly one of the two flags is on; with both on or
        // both off, no item is dropped here. For example, with alco on and nonalco off, an item
        // whose alco is false is rejected at the second check.
        if (param.alco != param.nonalco) {
            if (!param.alco && data.alco) {
                return false;
            }

            if (!param.nonalco && !data.alco) {
                return false;
            }
        }

        // From here an item passes as soon as any category is set in both the parameter and the
        // item; with no shared category it is rejected, e.g. param with only creative on and an
        // item with only joint set gives false.
        if (param.creative && data.creative) {
            return true;
        }
        if (param.with_choice && data.with_choice) {
            return true;
        }
        if (param.add_move && data.add_move) {
            return true;
        }
        if (param.pass_move && data.pass_move) {
            return true;
        }
        if (param.gender_division && data.gender_division) {
            return true;
        }
        if (param.joint && data.joint) {
            return true;
        }
        if (param.unclassified && data.unclassified) {
            return true;
        }
        return false;
    }
}
