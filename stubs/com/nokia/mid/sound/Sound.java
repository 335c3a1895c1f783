package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API sound (a device): it keeps its state and makes no noise.
 */
public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    /** 0 while playing */
    public int getState() {
        return state;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }
}
