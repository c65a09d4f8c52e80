package net.mirivex.sassvault;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
