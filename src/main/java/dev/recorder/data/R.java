package dev.recorder.data;

public final class R {

    private R() {}
}
