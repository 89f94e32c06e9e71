/*
 * Gates tone, melody, vibration and backlight calls behind bits of one flags byte, and builds the
 * settings menu that edits those bits. Bit 1 gates playTone, 2 playMelody, 4 vibrate and 8 the
 * light. run reads every melody record from the /snd resource into a growing array and then plays
 * the first, so playMelody plays nothing until loadMelody has stored one. buildMenu must run
 * before onToggle, which maps each choice back to its bit, with choice 0 meaning on.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Melody;
import com.siemens.mp.game.MelodyComposer;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.DataInputStream;
import java.io.IOException;

public class SoundPlayer implements Runnable {
    // Pairs of (frequency, duration) for playTone
    private static final int[] tones = {1000, 100, 1500, 100, 1000, 50, 300, 200, 400, 350};
    /**
     * Grows three slots at a time in loadMelody; only the first melodyCount entries are filled.
     */
    private Melody[] melodies;
    private int melodyCount;
    /**
     * Text read from /sop: indices 0 to 3 head the sound, melody, vibration and light rows, and 4
     * and 5 are the two options shared by every row.
     */
    private String[] labels;
    /**
     * Bits 1 to 16 all start set, so every output begins enabled.
     */
    protected byte flags = 31;
    private MenuItem soundToggle;
    private MenuItem melodyToggle;
    private MenuItem lightToggle;
    private MenuItem vibrationToggle;
    /**
     * Position handed to the Menu that buildMenu creates.
     */
    public int menuX;
    public int menuY;

    public SoundPlayer() {
        this.labels = GMIDlet.readStrings(this.getClass().getResourceAsStream("/sop"));
    }

    public void setFlag(int flag, boolean enabled) {
        if(enabled) {
            this.flags = (byte)(this.flags | flag);
        } else {
            this.flags = (byte)(this.flags & ~flag);
        }

        // Changing the light flag takes effect at once.
        if(flag == 8) {
            // The bit is stored before this branch, so lightOn sees it set; when disabling, the
            // light is switched off directly because lightOff would now skip it.
            if(enabled) {
                this.lightOn();
            } else {
                Light.setLightOff();
            }
        }

    }

    public boolean isFlagSet(int flag) {
        return (flag & this.flags) > 0;
    }

    public void lightOn() {
        if((this.flags & 8) > 0) {
            Light.setLightOn();
        }

    }

    /**
     * Does nothing while the light bit is clear, so a disabled light is switched off only through
     * setFlag.
     */
    public void lightOff() {
        if((this.flags & 8) > 0) {
            Light.setLightOff();
        }

    }

    public void vibrate(int duration) {
        if((this.flags & 4) > 0) {
            Vibrator.triggerVibrator(duration);
        }

    }

    public void reset() {
    }

    public void playTone(int index) {
        if((this.flags & 1) > 0) {
            // Index n plays entries 2n and 2n+1, so index 2 plays 1000 for 50 and valid indices
            // run from 0 to 4.
            Sound.playTone(tones[index << 1], tones[(index << 1) + 1]);
        }

    }

    public void playMelody(int index) {
        // Out-of-range indices and an unloaded array are ignored.
        if((this.flags & 2) > 0 && this.melodies != null && index >= 0 && index < this.melodyCount) {
            this.melodies[index].play();
        }

    }

    /**
     * Each record is a short count, a BPM short, then note pairs of shorts; the count includes the
     * BPM, so a count of 5 leaves 4, reads two notes (4 to 2 to 0) and stores the melody when it
     * drops to -2.
     */
    public void loadMelody(DataInputStream in) throws IOException {
        if(this.melodies == null) {
            this.melodies = new Melody[3];
        }

        MelodyComposer composer = new MelodyComposer();
        int remaining = in.readShort();
        --remaining;
        composer.setBPM(in.readShort());

        while(true) {
            remaining -= 2;
            if(remaining < 0) {
                if(this.melodies.length == this.melodyCount) {
                    Melody[] grown = new Melody[this.melodyCount + 3];
                    System.arraycopy(this.melodies, 0, grown, 0, this.melodyCount);
                    this.melodies = grown;
                }

                this.melodies[this.melodyCount++] = composer.getMelody();
                return;
            }

            try {
                // A failed read or note is swallowed, so a broken record still stores whatever
                // notes were appended.
                composer.appendNote(in.readShort(), in.readShort());
            } catch(Exception ignored) {
            }
        }
    }

    // Reads melodies until the stream ends, then plays the first one
    public void run() {
        DataInputStream in = null;

        try {
            in = new DataInputStream(this.getClass().getResourceAsStream("/snd"));
            if(in == null) {
                return;
            }

            // Records have no end marker; the loop ends only when a read throws, for instance at
            // the end of the stream, and the catch then closes the stream and plays melody 0.
            while(true) {
                this.loadMelody(in);
            }
        } catch(Exception e) {
            try {
                if(in != null) {
                    in.close();
                }
            } catch(Exception closeError) {
            }

            this.playMelody(0);
        }
    }

    /**
     * Each setting is a heading item followed by a two-option choice; a choice starts on option 1
     * when its bit is clear. The four choices are kept so onToggle can tell them apart.
     */
    public Menu buildMenu() {
        Menu menu = new Menu(this.menuX, this.menuY, 0);
        String[] options = new String[]{this.labels[4], this.labels[5]};
        menu.addItem(1, this.labels[0]);
        this.soundToggle = menu.addChoice(0, options);
        if(!this.isFlagSet(1)) {
            this.soundToggle.setSelected(1);
        }

        menu.addItem(1, this.labels[1]);
        this.melodyToggle = menu.addChoice(0, options);
        if(!this.isFlagSet(2)) {
            this.melodyToggle.setSelected(1);
        }

        menu.addItem(1, this.labels[2]);
        this.vibrationToggle = menu.addChoice(0, options);
        if(!this.isFlagSet(4)) {
            this.vibrationToggle.setSelected(1);
        }

        menu.addItem(1, this.labels[3]);
        this.lightToggle = menu.addChoice(0, options);
        if(!this.isFlagSet(8)) {
            this.lightToggle.setSelected(1);
        }

        menu.reset();
        return menu;
    }

    /**
     * Option 0 of a choice sets its bit and option 1 clears it; items that are none of the four
     * toggles change nothing.
     */
    public void onToggle(MenuItem item) {
        if(item != null) {
            if(item == this.soundToggle) {
                this.setFlag(1, this.soundToggle.getSelected() == 0);
            } else if(item == this.melodyToggle) {
                this.setFlag(2, this.melodyToggle.getSelected() == 0);
            } else if(item == this.vibrationToggle) {
                this.setFlag(4, this.vibrationToggle.getSelected() == 0);
            }

            if(item == this.lightToggle) {
                this.setFlag(8, this.lightToggle.getSelected() == 0);
            }

        }
    }
}
