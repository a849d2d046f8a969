/*
 * Stand-in for the Nokia UI API's Sound, a sound device that no registry serves: it keeps its data
 * and whether it plays, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;
    private final int type;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    /**
     * The loop count is ignored; the Nokia class plays the sound that many times, with 0 meaning
     * forever.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
