package com.quanefen.analytics;

public final class R {
    private R() {
    }
}
