/*
 * Holds the nine on/off flags read by SotFieldDataFilter. Every flag starts on, and
 * areAllParamsTheSame reports whether the flags are uniform.
 */
package com.evtevex.alkopoliya.filters;

public class SotFieldDataFilterParam {
    public boolean alco = true;
    public boolean nonalco = true;
    public boolean creative = true;
    public boolean with_choice = true;
    public boolean add_move = true;
    public boolean pass_move = true;
    public boolean gender_division = true;
    public boolean joint = true;
    public boolean unclassified = true;

    /**
     * True only when all nine flags are on or all nine are off; a single differing flag, e.g. just
     * joint off, makes it false.
     */
    public boolean areAllParamsTheSame() {
        return (alco && nonalco && creative && with_choice && add_move && pass_move
                && gender_division && joint && unclassified)
                || (!alco && !nonalco && !creative && !with_choice && !add_move && !pass_move
                && !gender_division && !joint && !unclassified);
    }
}
