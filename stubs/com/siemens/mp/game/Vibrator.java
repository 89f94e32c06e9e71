/*
 * Stand-in for the phone's vibration motor (com.siemens.mp.game.Vibrator): the emulated phone
 * has none, so the call does nothing.
 */
package com.siemens.mp.game;

public class Vibrator {
    public static void triggerVibrator(int duration) {
    }
}
