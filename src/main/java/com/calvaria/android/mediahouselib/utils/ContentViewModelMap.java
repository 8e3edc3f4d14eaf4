/*
 * Holds content items keyed by Id in insertion order for next, previous, first, last and random
 * picks. addOne and addAll admit items only after validate passes, and they skip Ids that are
 * already present. getRandom records the indexes it returns in mGivenNumber so that repeats are
 * avoided until clearRandom, clear or the retry limit resets that list. The plain Map methods skip
 * validation and DeviceUdn stamping, but their inserts are still evicted once the capacity is
 * exceeded.
 */
package com.calvaria.android.mediahouselib.utils;

import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Insertion-ordered map of content items keyed by Id, capped at mQueueCapacity. The oldest insert
 * is evicted first. The Map methods delegate to mSyncQueue, and the compound methods lock
 * mSyncQueue too, the lock its own methods take.
 */
public class ContentViewModelMap implements Map<String, ContentViewModel> {
	
	/**
	 * When a put makes the size exceed this value, the oldest entry is evicted.
	 */
	private final int mQueueCapacity;
	
	/**
	 * When true, items need a movie name; when false, they need a ResourceUri and addOne stamps
	 * DeviceUdn on them.
	 */
	private final boolean mMovieValidate;
	
	private final Map<String, ContentViewModel> mQueue;
		
    /**
     * Code in this class reads mQueue directly only while holding this wrapper's lock.
     */
    private final Map<String, ContentViewModel> mSyncQueue;
 
    private final Random mRandom;

	/**
	 * Queue positions, not Ids, already returned by getRandom; after inserts or evictions the same
	 * position can point to a different item.
	 */
	private final List<Integer> mGivenNumber;
	
	private final Logger _log = Logger.getLogger(ContentViewModelMap.class
			.getSimpleName());
	
	public ContentViewModelMap(int cacheSize, boolean movieValidate) {
		
		mQueueCapacity = cacheSize;
		mMovieValidate = movieValidate;
		
		// The three-argument constructor is not used, so the order stays insertion order and a
		// re-put of an existing key keeps its place.
		mQueue = new LinkedHashMap<String, ContentViewModel>(mQueueCapacity / 2, 0.75f) {

			private static final long serialVersionUID = -7190622541619388242L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, ContentViewModel> eldest) {
				boolean res = true;
				
				// With capacity 3, the fourth distinct insert raises the size to 4, so the oldest
				// entry is dropped.
				if(size() > mQueueCapacity) {
					ContentViewModel cvm = eldest.getValue();
					_log.info(String.format("Eldest entry is being removed: Id: %s, title: %s", cvm.Id, cvm.Title));										
				} else {
					res = false;
				}
				return res;
			}
			
			
		};
		
		
        mSyncQueue = Collections.synchronizedMap(mQueue);
        
		mRandom = new Random();
		
		mGivenNumber = new ArrayList<Integer>();

	}

	/**
	 * Rejects a null item or a blank Id; then, depending on mMovieValidate, rejects a blank
	 * ResourceUri or an empty movie name.
	 */
	public boolean validate(ContentViewModel cvm) {
		boolean res = false;
		if (cvm == null) {
			_log.warn("Cvm was null value");
		} else if (cvm.Id == null || cvm.Id.trim().equals("")) {
			_log.warn("Cvm id was empty for title: " + cvm.Title);
		} else {
			if (!mMovieValidate) {
				if (cvm.ResourceUri == null || cvm.ResourceUri.equals("")
						|| cvm.ResourceUri.trim().equals("")) {
					_log.warn("Cvm resource uri was empty for title: " + cvm.Title);
					return res;
				}
			}
			else {
				if(StringUtils.isEmpty(cvm.movieName())) {
					_log.warn("Cvm movie name was empty for title: " + cvm.Title);
					return res;
				}
			}
			
			res = true;
			
		}
				
		return res;
	}
	
	public void addOne(ContentViewModel cvm) {
		if(validate(cvm)) {
			synchronized (mSyncQueue) {
				// A duplicate Id keeps the existing entry and its position.
				if(mQueue.containsKey(cvm.Id)) {
					ContentViewModel alreadyHasCvm = mQueue.get(cvm.Id);
					_log.info(String.format(
							"Existing title {%s} found with key {%s}. Incoming title {%s} was ignored.", 
							alreadyHasCvm.Title,
							cvm.Id,
							cvm.Title));
				}
				else {
					if(! mMovieValidate) {
						DeviceViewModel dvm = SharedApiActivity.getActiveMediaServer();
						// If there is no active media server, an empty string is stored.
						cvm.DeviceUdn = (dvm != null) ? dvm.getUdn() : "";
					}
					mQueue.put(cvm.Id, cvm);
				}
			}
		}
	}

	public void removeOne(ContentViewModel cvm) {
		if(validate(cvm)) {
			_log.info(String.format(
					"Removing title {%s} found with key {%s}.", 
					cvm.Title,
					cvm.Id));
			remove(cvm.Id);
		}
	}

	/**
	 * Returns the first item this call actually inserted, or null when every item was invalid or
	 * already present.
	 */
	public ContentViewModel addAll(List<ContentViewModel> playList) {
		ContentViewModel firstCvm = null;
		int counter = 0;
		synchronized (mSyncQueue) {
			
			for (ContentViewModel cvm:playList) {
				if (validate(cvm)) {
					if(! mQueue.containsKey(cvm.Id)) {
						
						
						// Items are expected to carry DeviceUdn already; a blank value is filled
						// from the active server.
						if(cvm.DeviceUdn.trim().equals("")) {
							// this should never happen.
							// Anyway fall back here.
							_log.warn("Fetching device udn again which shouldn't happen");
							DeviceViewModel dvm = SharedApiActivity.getActiveMediaServer();
							cvm.DeviceUdn = (dvm != null) ? dvm.getUdn() : "";
						}
						mQueue.put(cvm.Id, cvm);
						if(counter == 0) {
							counter++;
							firstCvm = cvm;
						}
					}
				}
			}
		}
		
		return firstCvm;
	}


	
	/**
	 * Linear scan: with order A, B, C, getNext(B) gives C, and getNext(C) or an absent item gives
	 * null.
	 */
	public ContentViewModel getNext(final ContentViewModel cvmToLook) {
		
		ContentViewModel cvmToFetch = null;
		
		synchronized (mSyncQueue) {
			
			Iterator<Map.Entry<String, ContentViewModel>> it = mQueue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ContentViewModel> entry = it.next();
				String key = entry.getKey();
				if(key.equals(cvmToLook.Id)) {
					if (it.hasNext()) {
						Map.Entry<String, ContentViewModel> nextEntry = it
								.next();
						cvmToFetch = nextEntry.getValue();
						break;
					}
					// we have reached last item
					break;
				}
			}
		}

		return cvmToFetch;
	}
	
	/**
	 * Tracks the last entry seen before the match: getPrev(A) gives null, getPrev(B) gives A, and
	 * an Id that is absent returns the final entry C.
	 */
	public ContentViewModel getPrev(final ContentViewModel cvmToLook) {
		
		ContentViewModel cvmToFetch = null;
		
		synchronized (mSyncQueue) {
			
			Iterator<Map.Entry<String, ContentViewModel>> it = mQueue.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ContentViewModel> entry = it.next();
				String key = entry.getKey();
				if(key.equals(cvmToLook.Id)) {
					//we have reached current item
					break;
				}
				cvmToFetch = entry.getValue();								
			}
		}

		return cvmToFetch;
	}

	public ContentViewModel getFirst() {
		
		ContentViewModel firstCvm = null;
		
		synchronized (mSyncQueue) {
			Collection<ContentViewModel> allCvms = mQueue.values();			
			firstCvm = (allCvms.size() > 0) ? allCvms.iterator().next() : null;			
		}
		
		return firstCvm;
	}
	
	public ContentViewModel getLast() {
		
		ContentViewModel lastCvm = null;
		synchronized (mSyncQueue) {
			
		
			Collection<ContentViewModel> allCvms = mQueue.values();		
			int nSize = allCvms.size();
			// Copies all values into an array to reach the tail, so the cost grows with the size
			// of the map.
			lastCvm = (nSize > 0) ? allCvms.toArray(new ContentViewModel[nSize])[nSize-1] : null;
		}
		
		return lastCvm;
	}
	
	public ContentViewModel getRandom() {
		
		ContentViewModel randomCvm = null;
		
		synchronized (mSyncQueue) {
		
			Collection<ContentViewModel> allCvms = mQueue.values();
			int nSize = allCvms.size();
			
			if(nSize > 0) {
					int pos = getRandom(nSize);
					randomCvm = allCvms.toArray(new ContentViewModel[nSize])[pos];
					
					_log.info(String.format("pick up: %d item from queue", pos));
			}
		}
		
		return randomCvm;
	}
	
	public void clearRandom() {		
		mGivenNumber.clear();
	}
	
	/**
	 * Redraws while the number was already given; after maxLoop + 1 redraws it clears the history
	 * and keeps the repeat, e.g. maxLimit 4 gives maxLoop 3. nextInt needs maxLimit > 0, which
	 * getRandom() ensures.
	 */
	private int getRandom(int maxLimit) {
		int number = mRandom.nextInt(maxLimit);
		int loop = 0;
		int maxLoop = (maxLimit * 3) / 4;
		if(maxLoop == 0) maxLoop = 1;

		while(exists(mGivenNumber, number)) {
			if(loop > maxLoop) {
				mGivenNumber.clear();
				_log.warn(String.format("Clear up as beyond max iterations of %d", maxLoop));
				break;
			}
			number = mRandom.nextInt(maxLimit);
			loop++;
		}
		mGivenNumber.add(number);
		
		return number;
	}
	
	private static boolean exists(List<Integer> integers, int val) {
		boolean exists = false;
		for (Integer item : integers) {
		    // The comparison unboxes the Integer, so values are compared, not references.
		    if (item == val) {
		    	exists = true;
		    	break;
		    }
		}		
		return exists;
	}

	@Override
	public void clear() {
		if(mSyncQueue != null) {
			mSyncQueue.clear();
		}
		if(mGivenNumber != null) {
			mGivenNumber.clear();
		}
	}

	@Override
	public boolean containsKey(Object key) {
		if(mSyncQueue != null) {
			return mSyncQueue.containsKey(key);
		}
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		if(mSyncQueue != null) {
			return mSyncQueue.containsValue(value);
		}
		return false;
	}

	@Override
	public Set<Entry<String, ContentViewModel>> entrySet() {
		if(mSyncQueue != null) {
			return mSyncQueue.entrySet();
		}
		return null;
	}

	@Override
	public ContentViewModel get(Object key) {
		if(mSyncQueue != null) {
			return mSyncQueue.get(key);
		}
		return null;
	}

	@Override
	public boolean isEmpty() {
		if(mSyncQueue != null) {
			return mSyncQueue.isEmpty();
		}
		return false;
	}

	@Override
	public Set<String> keySet() {
		if(mSyncQueue != null) {
			return mSyncQueue.keySet();
		}
		return null;
	}

	@Override
	public ContentViewModel put(String key, ContentViewModel value) {
		if(mSyncQueue != null) {
			return mSyncQueue.put(key, value);
		}
		return null;
	}

	@Override
	public void putAll(Map<? extends String, ? extends ContentViewModel> map) {
		if(mSyncQueue != null) {
			mSyncQueue.putAll(map);
		}
	}

	@Override
	public ContentViewModel remove(Object key) {
		if(mSyncQueue != null) {
			return mSyncQueue.remove(key);
		}
		return null;
	}

	@Override
	public int size() {
		if(mSyncQueue != null) {
			return mSyncQueue.size();
		}
		return 0;
	}

	@Override
	public Collection<ContentViewModel> values() {
		if(mSyncQueue != null) {
			return mSyncQueue.values();
		}
		return null;		
	}

}
