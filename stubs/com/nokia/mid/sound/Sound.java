// Stand-in for the Nokia UI API, written for this project (no registry serves the device API):
// only what the game calls. There is no audio device here, so a Sound is silent.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /** Plays nothing: the stand-in only keeps the data and returns at once. */
    public void play(int loop) {
    }
}
