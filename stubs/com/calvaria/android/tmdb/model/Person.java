/*
 * Stand-in for the maker's TMDb client library (not served): one cast member of a movie of the local
 * catalogue.
 */
package com.calvaria.android.tmdb.model;

public class Person {

    private int id;
    private String name;
    private String character;
    private String profilePath;
    private int order;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /** The part played in the movie. */
    public String getCharacter() { return character; }
    public void setCharacter(String character) { this.character = character; }
    /** Image path ("/xyz.jpg") for TheMovieDb.createImageUrl; empty when there is no picture. */
    public String getProfilePath() { return profilePath; }
    public void setProfilePath(String profilePath) { this.profilePath = profilePath; }
    /** Billing order, 0 first. */
    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    @Override
    public String toString() {
        return String.format("%s as %s", name, character);
    }
}
