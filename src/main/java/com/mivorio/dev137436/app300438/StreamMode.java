package com.mivorio.dev137436.app300438;

/**
 * How the screens play their tracks. This app streams only.
 */
public enum StreamMode {
    STREAM
}
