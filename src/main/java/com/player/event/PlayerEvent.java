package com.player.event;

/**
 * Posted on the bus when a player starts, so the other players pause. The type names the source:
 * 0 the music service, 1 a home feed video, 2 the video player.
 */
public class PlayerEvent {

    private final int type;

    public PlayerEvent(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return type;
    }
}
