package com.elmerix.legacyassets;

public final class R {
    private R() {
    }
}
