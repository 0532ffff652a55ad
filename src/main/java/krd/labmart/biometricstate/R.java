package krd.labmart.biometricstate;

public final class R {
    private R() {}
}
