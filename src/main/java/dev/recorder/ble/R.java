package dev.recorder.ble;

public final class R {

    private R() {}
}
