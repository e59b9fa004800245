/*
 * Stand-in for the ad banner SDK, which can't be had here: the request that AdView.loadAd takes.
 */
package com.google.ads;

public class AdRequest {
}
