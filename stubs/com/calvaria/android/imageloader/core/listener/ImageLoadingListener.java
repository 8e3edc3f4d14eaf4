/*
 * Stand-in for the maker's image loader library (not served). ImageLoader hands these callbacks on from
 * the served com.nostra13.universalimageloader library.
 */
package com.calvaria.android.imageloader.core.listener;

import android.graphics.Bitmap;
import android.view.View;

import com.calvaria.android.imageloader.core.assist.FailReason;

/**
 * Callbacks of one image load, called on the UI thread.
 */
public interface ImageLoadingListener {

    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
