/*
 * Stand-in for the phone's tone generator (com.siemens.mp.game.Sound): the emulated phone plays
 * no tone, so the call does nothing.
 */
package com.siemens.mp.game;

public class Sound {
    public static void playTone(int frequency, int duration) {
    }
}
