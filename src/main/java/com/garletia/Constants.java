/*
 * Holds a compile-time flag marking the game as running inside a WebView.
 */
package com.garletia;

public class Constants {
    public final static boolean IS_WEB_VIEW = true;
}
