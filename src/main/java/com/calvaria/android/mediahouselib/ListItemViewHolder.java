package com.calvaria.android.mediahouselib;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one list row (content_item_layout, music_item_layout): image, title, subtitle and
 * description. A layout without a description view leaves descView null. The holder is kept as
 * the row's tag, so a recycled row is not searched again.
 */
public class ListItemViewHolder {

    public ImageView imageView;
    public TextView  titleView;
    public TextView  subTitleView;
    public TextView  descView;

    public static ListItemViewHolder toContentEntryViewHolder(View workingView) {

        final Object tag = workingView.getTag();
        if (tag instanceof ListItemViewHolder) {
            return (ListItemViewHolder) tag;
        }

        final ListItemViewHolder viewHolder = new ListItemViewHolder();
        viewHolder.imageView = (ImageView) workingView.findViewById(R.id.image);
        viewHolder.titleView = (TextView) workingView.findViewById(R.id.title);
        viewHolder.subTitleView = (TextView) workingView.findViewById(R.id.subtitle);
        viewHolder.descView = (TextView) workingView.findViewById(R.id.description);
        workingView.setTag(viewHolder);
        return viewHolder;
    }
}
