/*
 * Names six movie search views, each with a display label and a fixed index from 0 to 5 that
 * getPos returns.
 */
package com.calvaria.android.mediahouselib.moviedb;

public enum MovieSearchStyle {

	MOVIEINFO("MovieInfo", 0), 
	MOVIES("Search",  1),  
	ACTORS("Actors",  2),  
	TRAILERS("Trailers",  3),  
	BACKDROPS("Backdrops",  4),  
	POSTERS("Posters",  5); 

	private String displayName;
	private int position;
	 
	private MovieSearchStyle(String displayName, int position) { 
		this.displayName = displayName; 
		this.position = position;
	}
	
	public String getDisplayName() {
		return displayName;
	}
	
	public int getPos() {
		return position;
	}
	
}
