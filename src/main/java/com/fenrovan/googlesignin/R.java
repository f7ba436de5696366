package com.fenrovan.googlesignin;

public final class R {

    private R() {
    }
}
