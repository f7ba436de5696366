package com.quanefen.device;

public final class R {
    /**
     * Can not be instantiated.
     */
    private R() {
    }
}
