package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;
import com.calvaria.android.mediahouselib.viewmodel.MovieSearchViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The result grid of MovieSearchActivity: one cell per movie, actor, poster or backdrop, with its
 * texts and its image from the movie database through the image loader. Backdrops use the wider
 * scan size, everything else the poster size.
 */
public final class MovieSearchGridAdapter extends BaseArrayAdapter<MovieSearchViewModel> {

    private final Logger _log = Logger.getLogger(MovieSearchGridAdapter.class.getSimpleName());
    private final int    gridItemLayoutResource;
    private final String _posterSize;
    private final String _backdropSize;

    public MovieSearchGridAdapter(Context context, int gridItemLayoutResourceId) {

        // 0 as resource, getView inflates the item layout itself.
        super(context, 0);
        this.gridItemLayoutResource = gridItemLayoutResourceId;
        _posterSize = context.getString(R.string.size_poster);
        _backdropSize = context.getString(R.string.size_scan);
    }

    /**
     * Empties the grid. Passing false also suppresses notifications for later changes, until
     * notifyDataSetChanged or setNotifyOnChange(true) turns them back on.
     */
    public void ClearAdapter(boolean notify) {

        if (getCount() >= 1) {
            _log.info("In clear adapter, all memory is cleaned up...");
            setNotifyOnChange(notify);
            clear();
        }
    }

    /** @see ArrayAdapter#getView */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View workingView = getWorkingView(convertView);
        final ListItemViewHolder viewHolder = ListItemViewHolder.toContentEntryViewHolder(workingView);
        final MovieSearchViewModel msvm = getItem(position);
        if (msvm == null) {
            return workingView;
        }

        // Movies: title, release date, overview; actors: name and role; artwork: its size only
        final String title = StringUtils.defaultIfEmpty(msvm.Title, StringUtils.defaultString(msvm.SearchName));
        setTextOrHide(viewHolder.titleView, title);
        setTextOrHide(viewHolder.subTitleView, msvm.SubTitle);
        setTextOrHide(viewHolder.descView, msvm.Description);

        if (viewHolder.imageView != null) {
            showImage(msvm, viewHolder.imageView);
        }
        return workingView;
    }

    /**
     * An empty text hides its view; a recycled cell gets it back when it has text.
     */
    private static void setTextOrHide(TextView view, String text) {
        if (view == null) {
            return;
        }
        view.setText(StringUtils.defaultString(text));
        view.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void showImage(MovieSearchViewModel msvm, ImageView imageView) {

        if (StringUtils.isEmpty(msvm.ImagePath)) {
            setDefaultOnImageView(imageView);
            return;
        }
        try {
            final String size = (msvm.SearchStyle == MovieSearchStyle.BACKDROPS) ? _backdropSize : _posterSize;
            final TheMovieDb tmDb = SharedApiActivity.getTMDbAsync();
            // Without a shared instance, the static builder makes the URL.
            final URL url = (tmDb == null)
                    ? TheMovieDb.createImageUrlEx(msvm.ImagePath, size)
                    : tmDb.createImageUrl(msvm.ImagePath, size);
            if (url != null) {
                displayImage(url.toString(), imageView, R.drawable.ic_no_photo_available);
            }
            else {
                setDefaultOnImageView(imageView);
            }
        }
        catch (Exception ex) {
            // A bad image path still leaves a cell with the placeholder
            _log.error("Failed to build the image URL: " + ex.getMessage());
            setDefaultOnImageView(imageView);
        }
    }

    /**
     * The placeholder as a padded icon tinted with the primary color.
     */
    private void setDefaultOnImageView(ImageView imgView) {

        // a load still running for a recycled cell would replace the placeholder later
        final ImageLoader il = MediaHubApplication.getImageLoaderInstance(getContext());
        if (il != null) {
            il.cancelDisplayTask(imgView);
        }
        ContentListAdapter.setDefaultOnImageView(imgView, R.drawable.ic_no_photo_available);
    }

    private View getWorkingView(View convertView) {

        View workingView = convertView;
        if (null == workingView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(gridItemLayoutResource, null);
        }
        return workingView;
    }
}
