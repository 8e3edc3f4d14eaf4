/*
 * Names the three tables the app keeps: category, content and movie.
 */
package com.calvaria.android.mediahouselib.db;

public enum Tables {
    CATEGORY,
    CONTENT,
    MOVIE
}
