package com.mivorio.dev710560.app759813;

/**
 * How podcast tracks are played; they are streamed.
 */
public enum PlayerType {
    STREAM
}
