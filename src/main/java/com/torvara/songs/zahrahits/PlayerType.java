/*
 * The ways the audio screen plays tracks; streaming is the only one.
 */
package com.torvara.songs.zahrahits;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
