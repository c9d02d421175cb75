/*
 * Checks SotFieldDataFilter's rules on four tasks built from RandFieldsData, each differing in
 * alcohol, creative and pass-move data. One parameter object is changed step by step, and the
 * checks trace how each new flag changes which tasks match.
 */
package com.evtevex.alkopoliya.filters;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtevex.alkopoliya.structs.RandFieldsData;
import com.evtevex.alkopoliya.structs.SetOfTasksFieldData;

import org.junit.Test;

public class SotFieldDataFilterTest {
    /**
     * Sets only the alcohol, creative and pass-move fields; a passMoves of 1 is what places
     * soberSkip under pass_move below.
     */
    private static SetOfTasksFieldData task(boolean alco, boolean creative, int passMoves) {
        RandFieldsData data = new RandFieldsData();
        data.Alco = alco;
        data.creative = creative;
        data.NumPassMove = passMoves;
        return new SetOfTasksFieldData(data);
    }

    /**
     * Clears every flag, the base each case turns single flags on from.
     */
    private static SotFieldDataFilterParam none() {
        SotFieldDataFilterParam p = new SotFieldDataFilterParam();
        p.alco = p.nonalco = p.creative = p.with_choice = p.add_move = p.pass_move = false;
        p.gender_division = p.joint = p.unclassified = false;
        return p;
    }

    @Test
    public void filterRules() {
        SotFieldDataFilter filter = new SotFieldDataFilter();
        // A fresh filter and one given all-false flags both report that they do not filter.
        assertFalse(filter.isFiltering());
        filter.setFilterParam(none());
        assertFalse(filter.isFiltering());

        SetOfTasksFieldData alcoCreative = task(true, true, 0);
        SetOfTasksFieldData soberCreative = task(false, true, 0);
        SetOfTasksFieldData soberSkip = task(false, false, 1);
        SetOfTasksFieldData soberPlain = task(false, false, 0);

        // One alcohol flag narrows to that kind; categories then combine with OR.
        SotFieldDataFilterParam p = none();
        p.nonalco = true;
        p.creative = true;
        filter.setFilterParam(p);
        assertTrue(filter.isFiltering());
        assertFalse(filter.isMatch(alcoCreative));
        assertTrue(filter.isMatch(soberCreative));
        assertFalse(filter.isMatch(soberSkip));

        // p is changed without calling setFilterParam again, so these checks rely on the filter
        // reading the object it was given.
        p.pass_move = true;
        assertTrue(filter.isMatch(soberSkip));
        assertFalse(filter.isMatch(soberPlain));

        // Both alcohol flags let either kind through; a task without a category is unclassified.
        p.alco = true;
        assertTrue(filter.isMatch(alcoCreative));
        // soberPlain failed under creative and pass_move above; unclassified is what admits it
        // here.
        p.unclassified = true;
        assertTrue(filter.isMatch(soberPlain));
    }
}
