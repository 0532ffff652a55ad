package krd.labmart.nativeui;

public final class R {
    private R() {}
}
