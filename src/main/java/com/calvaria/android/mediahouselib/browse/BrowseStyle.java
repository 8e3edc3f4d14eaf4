package com.calvaria.android.mediahouselib.browse;

/**
 * How BrowseContentAsync browses. SINGLE and RECURSIVE choose the walk, AUDIO, MOVIE and IMAGE
 * filter the items by type (none of them: all items), ORDERED and SHUFFLE set the order of a
 * recursive result.
 */
public enum BrowseStyle {
    /** The direct children of one container, one page at a time. */
    SINGLE,
    /** All items below a container, walking its sub containers within the Prefs limits. */
    RECURSIVE,
    AUDIO,
    MOVIE,
    IMAGE,
    /** Keep the order of the walk (server order, folder by folder). */
    ORDERED,
    /** Shuffle the collected items. */
    SHUFFLE
}
