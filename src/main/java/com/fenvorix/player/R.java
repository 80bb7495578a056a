package com.fenvorix.player;

public final class R {
    private R() {
    }
}
