// Stand-in for the Nokia UI API's Sound, the phone's sound device, which no registry serves: it keeps the data and plays nothing.
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }
}
