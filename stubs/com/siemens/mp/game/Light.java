/*
 * Stand-in for the phone's display light (com.siemens.mp.game.Light): the emulated phone has no
 * light to switch, so the calls do nothing.
 */
package com.siemens.mp.game;

public class Light {
    public static void setLightOn() {
    }

    public static void setLightOff() {
    }
}
