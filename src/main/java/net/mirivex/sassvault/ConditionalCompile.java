/*
 * Holds the SERVER_MOCKUP flag, which is false in every build because it is ANDed with false.
 */
package net.mirivex.sassvault;

public class ConditionalCompile {
    public static final boolean SERVER_MOCKUP = BuildConfig.DEBUG && false;
}
