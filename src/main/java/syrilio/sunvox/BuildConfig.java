package syrilio.sunvox;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
