/*
 * Holds app-wide values as public static fields that are not final, so any code in the process can
 * read or reassign them; the language lists are mutable ArrayLists, so entries can also be added
 * or removed at run time.
 */
package com.ralrorix.android.constant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Contains Global Variables
 */

public class VariableHelper {

    /**
     * Starts empty, unlike the other language lists, so it holds codes only after other code adds
     * them.
     */
    public static ArrayList<String> VIDEO_SUPPORTED_LANGUAGES = new ArrayList<>();

    public static ArrayList<String> FOR_YOU_SUPPORTED_LANGUAGES = new ArrayList<>(Arrays.asList(
            "T",
            "A"
    ));

    public static ArrayList<String> MOOD_SUPPORTED_LANGUAGES = new ArrayList<>(Arrays.asList(
            "T",
            "A"
    ));

    public static ArrayList<String> ON_BOARD_SUPPORTED_LANGUAGES = new ArrayList<>(Arrays.asList(
            "T",
            "A",
            "M",
            "H",
            "K",
            "CL",
            "HI"
    ));

    public static String MEDIA_PREFIX = "https://media.example/mp4/";
    public static String DOWNLOAD_PREFIX = "https://download.example/";
    public static String MEDIA_PREFIX_HLS = "https://hls.example/";

    public static long MINIMUM_AVAILABLE_MEMORY_SIZE = 40;
    public static String MEDIA_EXTENSION = ".m4a";
    public static String MEDIA_EXTENSION_HLS = ".m3u8";
    public static String SONGS_STORAGE_EXTENSION = ".m4a";
    public static long VIDEO_AD_INTERVAL_IN_MINUTES = 30; // 30 minutes
    public static long INTERSTITIAL_AD_INTERVAL_COUNT = 5;

    public static String FIRE_BASE_DOMAIN = "https://links.example";

    /**
     * Starts at zero and, being a non-final static, is one counter shared by every caller in the
     * process.
     */
    public static int VISITED_PAGE_COUNT = 0;

    public static int MAX_DEVICE_LIMIT = 6;

    public static long PREMIUM_TRIAL_DAYS = 15;
}
