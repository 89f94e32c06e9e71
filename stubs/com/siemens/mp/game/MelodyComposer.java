/*
 * Stand-in for com.siemens.mp.game.MelodyComposer: collects a tempo and notes into a Melody.
 * A note is 0 to 59 (five octaves of twelve semitones, 0 the lowest C) or 60 for a rest; a
 * length is 1 to 16 sixteenths. appendNote rejects anything else with an
 * IllegalArgumentException.
 */
package com.siemens.mp.game;

import java.util.Vector;

public class MelodyComposer {
    private int bpm = 120;
    private Vector notes = new Vector();

    public void setBPM(int bpm) {
        this.bpm = bpm;
    }

    public void appendNote(int note, int length) {
        if (note < 0 || note > 60 || length < 1 || length > 16) {
            throw new IllegalArgumentException("note " + note + " length " + length);
        }
        notes.addElement(new int[]{note, length});
    }

    public Melody getMelody() {
        int[] tones = new int[notes.size()], lengths = new int[notes.size()];
        for (int i = 0; i < tones.length; i++) {
            int[] note = (int[]) notes.elementAt(i);
            tones[i] = note[0];
            lengths[i] = note[1];
        }
        return new Melody(bpm, tones, lengths);
    }
}
