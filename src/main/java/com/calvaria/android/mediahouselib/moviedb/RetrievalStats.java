/*
 * Immutable holder that pairs the two counts On and OutOf with the content item ActiveRetrieval,
 * all set once in the constructor.
 */
package com.calvaria.android.mediahouselib.moviedb;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

public class RetrievalStats {
	
	public final int On;
	public final int OutOf;
	public final ContentViewModel ActiveRetrieval;
	
	public RetrievalStats(int on, int outOf, ContentViewModel cvm) {
		On = on;
		OutOf = outOf;
		ActiveRetrieval = cvm;
	}

}
