package com.syrenor.videoplayer.exo;

/** A host's own controller for the player; hosts without one return null. */
public interface PlayerController {
}
