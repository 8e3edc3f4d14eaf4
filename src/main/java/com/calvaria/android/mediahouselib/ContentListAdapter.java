/*
 * Adapts ContentViewModel items to list or grid rows. Items whose movie info comes from a provider
 * other than the media server show the provider's name, release date, runtime and description,
 * plus a poster or backdrop image built into a URL. All other items show their own title, subtitle
 * and artwork, or a default resource. The movie view preference, read once at construction, picks
 * poster or backdrop and the matching image size string. Images load through displayImage from the
 * base adapter.
 */
package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public final class ContentListAdapter extends BaseArrayAdapter<ContentViewModel> {
    
    private final Logger _log = Logger.getLogger(ContentListAdapter.class.getSimpleName());
    private final int    contentItemLayoutResource;
    
    /**
     * Holds size_poster unless the movie view is backdrop, in which case it holds size_scan.
     */
    private final String _gridSize;
    private final int    _movView;
    
    public ContentListAdapter(Context context, int contentItemLayoutResourceId) {
        
        super(context, 0);
        this.contentItemLayoutResource = contentItemLayoutResourceId;
        // Read only once, so a later change of the preference needs a new adapter.
        _movView = Prefs.getMovieView();
        _gridSize = (_movView != Prefs.VAL_VIEW_BACKDROP) ? context.getString(R.string.size_poster) : context.getString(R.string.size_scan);
    }
    
    public void ClearAdapter(boolean notify) {
        
        // An empty adapter is left alone, so nothing is logged or notified.
        if (getCount() >= 1) {
            _log.info("In clear adapter, all memory is cleaned up...");
            // With notify false, clear() does not call notifyDataSetChanged, and the setting stays
            // off until notifyDataSetChanged is called.
            setNotifyOnChange(notify);
            clear();
            SharedApiActivity.logHeap(this.getClass());
        }
    }
    
    /** @see ArrayAdapter#getView */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        View workingView = getWorkingView(convertView);
        final ListItemViewHolder viewHolder = ListItemViewHolder.toContentEntryViewHolder(workingView);
        final ContentViewModel cvm = getItem(position);
        // Use the provider movie info unless it came from the media server
        if (cvm.MovieInfo != null && cvm.MovieInfo.ProviderType != MovieInfoProvider.MediaServer) {
            viewHolder.titleView.setText(cvm.MovieInfo.Name);
            // Example: a release date of 2010-07-16 and a runtime of 148 show as "2010-07-16, 148
            // mins".
            viewHolder.subTitleView.setText(String.format("%s, %s mins", cvm.MovieInfo.ReleaseDate, cvm.MovieInfo.Runtime));
            // Some row layouts have no description view, so it is checked before use.
            if (viewHolder.descView != null)
                viewHolder.descView.setText(cvm.MovieInfo.Description);
            try {
                TheMovieDb tmDb = SharedApiActivity.getTMDbAsync();
                String imagePath;
                // grab the image path
                if (_movView != Prefs.VAL_VIEW_BACKDROP)
                    imagePath = cvm.MovieInfo.PosterPath;
                else
                    imagePath = cvm.MovieInfo.BackdropPath;
                // Is image there?
                if (!StringUtils.isEmpty(imagePath)) {
                    // Can we build a URL with it?
                    URL url;
                    // With no TheMovieDb instance available, the static URL builder is used
                    // instead.
                    if (tmDb == null)
                        url = TheMovieDb.createImageUrlEx(imagePath, _gridSize);
                    else
                        url = tmDb.createImageUrl(imagePath, _gridSize);
                    // A URL that cannot be built is handled like a missing image, with the
                    // placeholder.
                    if (url != null)
                        // The URL to display...
                        displayImage(url.toString(), viewHolder.imageView, R.drawable.ic_no_photo_available);
                    else
                        // The image is bad
                        setDefaultOnImageView(viewHolder.imageView, R.drawable.ic_no_photo_available);
                }
                else
                    // No image
                    setDefaultOnImageView(viewHolder.imageView, R.drawable.ic_no_photo_available);
            }
            catch (Exception ex) {
                // Any failure while building the image falls back to the placeholder so the row
                // still renders.
                _log.error(ex.getMessage());
                setDefaultOnImageView(viewHolder.imageView, R.drawable.ic_no_photo_available);
            }
        }
        else {
            viewHolder.titleView.setText(cvm.Title);
            viewHolder.subTitleView.setText(cvm.Subtitle);
            if (viewHolder.descView != null) {
                if (cvm.MovieInfo == null)
                    viewHolder.descView.setText("**do manual scan**");
                else
                    viewHolder.descView.setText(cvm.MovieInfo.Description);
            }
            String iconUri = cvm.ArtworkUri;
            // Blank or whitespace-only artwork falls back to the default resource. If there is
            // none, the image is cleared so a recycled row does not keep its previous picture.
            if (iconUri == null || iconUri.trim().isEmpty()) {
                if (cvm.DefaultResource != ContentViewModel.NO_DEFAULT_RESOURCE) {
                    setDefaultOnImageView(viewHolder.imageView, cvm.DefaultResource);
                }
                else {
                    viewHolder.imageView.setImageDrawable(null);
                }
            }
            else {
                // The default resource is passed along as the fallback, even when it is
                // NO_DEFAULT_RESOURCE.
                displayImage(iconUri, viewHolder.imageView, cvm.DefaultResource);
            }
        }
        return workingView;
    }
    
    static void setDefaultOnImageView(ImageView imgView, int resourceId) {
        
        // Placeholders get padding from content_item_image_padding and a primary-color tint so
        // they stand apart from real artwork.
        imgView.setImageResource(resourceId);
        int padding = imgView.getResources().getDimensionPixelOffset(R.dimen.content_item_image_padding);
        imgView.setPadding(padding, padding, padding, padding);
        imgView.setColorFilter(ContextCompat.getColor(imgView.getContext(), R.color.colorPrimary));
    }
    
    private View getWorkingView(View convertView) {
        
        View workingView = convertView;
        
        // A null convertView means there is no recycled row, so the stored layout is inflated.
        if (null == workingView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(contentItemLayoutResource, null);
        }
        return workingView;
    }
}
