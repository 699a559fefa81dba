/*
 * Playback modes for the audio screens; streaming is the only one.
 */
package com.mivorio.dev546104.app988353;

/**
 * How the audio screens play their tracks.
 */
enum PlayerType {
    STREAM
}
