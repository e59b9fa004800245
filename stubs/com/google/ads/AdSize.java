/*
 * Stand-in for the ad banner SDK, which can't be had here: the banner size that AdView takes.
 */
package com.google.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
