/*
 * Stand-in for the maker's TMDb client library (not served): one poster or backdrop image of a movie of
 * the local catalogue.
 */
package com.calvaria.android.tmdb.model;

public class Artwork {

    private String filePath;
    private int width;
    private int height;
    private String language;

    /** Image path ("/xyz.jpg") for TheMovieDb.createImageUrl. */
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
    /** width / height, 0 when the height is unknown. */
    public float getAspectRatio() { return height == 0 ? 0f : (float) width / height; }
    /** ISO 639-1 code of the text on the image, empty for none. */
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }

    @Override
    public String toString() {
        return filePath;
    }
}
