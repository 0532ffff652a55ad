package krd.labmart.calls;

public final class R {
    private R() {}
}
