package krd.labmart.jobalarm;

public final class R {
    private R() {}
}
