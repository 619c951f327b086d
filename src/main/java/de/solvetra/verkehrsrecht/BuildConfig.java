package de.solvetra.verkehrsrecht;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
