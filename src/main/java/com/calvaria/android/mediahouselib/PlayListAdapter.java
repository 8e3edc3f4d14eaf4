package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

/**
 * The rows of the Now Playing queue: artwork, title and subtitle. The track now playing has its
 * title in bold and in the accent colour; NowPlayingActivity calls getView on the old and the new
 * row when the track changes.
 */
public final class PlayListAdapter extends BaseArrayAdapter<ContentViewModel> {
    
    private final Logger     _log = Logger.getLogger(PlayListAdapter.class.getSimpleName());
    private final int        musicItemLayoutResource;
    private final int        _accentColor;
    private ColorStateList   _defaultTitleColors;
    
    public PlayListAdapter(Context context, int musicItemLayoutResourceId) {
        
        // 0 as resource, getView inflates the item layout itself.
        super(context, 0);
        this.musicItemLayoutResource = musicItemLayoutResourceId;
        _accentColor = ContextCompat.getColor(context, R.color.colorAccent);
    }
    
    /** @see ArrayAdapter#getView */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View workingView = getWorkingView(convertView);
        final ListItemViewHolder viewHolder = ListItemViewHolder.toContentEntryViewHolder(workingView);
        final ContentViewModel cvm = getItem(position);
        if (cvm == null) {
            return workingView;
        }
        
        if (_defaultTitleColors == null) {
            _defaultTitleColors = viewHolder.titleView.getTextColors();
        }
        viewHolder.titleView.setText(cvm.Title);
        viewHolder.subTitleView.setText(cvm.Subtitle);
        
        // A recycled row may have shown the track now playing, so both cases set the style
        if (cvm.isNowPlaying()) {
            viewHolder.titleView.setTypeface(null, Typeface.BOLD);
            viewHolder.titleView.setTextColor(_accentColor);
        }
        else {
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
            viewHolder.titleView.setTextColor(_defaultTitleColors);
        }
        
        if (viewHolder.imageView != null) {
            String iconUri = cvm.ArtworkUri;
            if (iconUri == null || iconUri.trim().isEmpty()) {
                if (cvm.DefaultResource != ContentViewModel.NO_DEFAULT_RESOURCE) {
                    viewHolder.imageView.setImageResource(cvm.DefaultResource);
                }
                else {
                    viewHolder.imageView.setImageDrawable(null);
                }
            }
            else {
                displayImage(iconUri, viewHolder.imageView, cvm.DefaultResource);
            }
        }
        return workingView;
    }
    
    private View getWorkingView(View convertView) {
        
        View workingView = convertView;
        if (null == workingView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(musicItemLayoutResource, null);
            _log.debug("Inflated a new queue row...");
        }
        return workingView;
    }
}
