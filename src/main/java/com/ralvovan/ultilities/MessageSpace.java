/*
 * String constants that serve as whole messages or as message types, each equal to its own name.
 * The GEAR_ values go to MyThemes.updateTextView, and the tests see them at the page as
 * MessageFromPhone('GEAR_CONNECTED').
 */
package com.ralvovan.ultilities;

// Messages between the phone, its page and the watch.
public class MessageSpace {
    public static final String SET_AUDIO_PATH = "SET_AUDIO_PATH";
    public static final String RETURN_AUDIO_PATH = "RETURN_AUDIO_PATH";
    public static final String SERVICE_CONNECTED = "SERVICE_CONNECTED";
    public static final String SERVICE_DISCONNECTED = "SERVICE_DISCONNECTED";
    public static final String ANDROID_EXIT_APP = "ANDROID_EXIT_APP";
    public static final String GEAR_CONNECTED = "GEAR_CONNECTED";
    public static final String GEAR_NOT_FOUND = "GEAR_NOT_FOUND";
    public static final String GEAR_CONNECTION_FAILED = "GEAR_CONNECTION_FAILED";
    public static final String GEAR_DISCONNECTED = "GEAR_DISCONNECTED";
}
