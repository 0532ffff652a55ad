package krd.labmart.liveorder;

public final class R {
    private R() {}
}
