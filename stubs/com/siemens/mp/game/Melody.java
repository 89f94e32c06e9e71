/*
 * Stand-in for a melody of the phone (com.siemens.mp.game.Melody): it holds what a
 * MelodyComposer collected; play() is the phone speaker's part and does nothing here.
 */
package com.siemens.mp.game;

public class Melody {
    private final int bpm;
    private final int[] notes, lengths;

    Melody(int bpm, int[] notes, int[] lengths) {
        this.bpm = bpm;
        this.notes = notes;
        this.lengths = lengths;
    }

    public void play() {
    }
}
