package com.calvaria.android.mediahouselib;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.apache.log4j.Logger;

/**
 * The rows of the media server list and of the media player list: the device name and its
 * details. The active device (the active server in the server list, the active player in the player
 * list) is drawn checked, in bold and the accent colour; MediaDeviceActivity invalidates the list
 * when the choice changes.
 */
public final class DeviceListAdapter extends BaseArrayAdapter<DeviceViewModel> {

    private final Logger     _log = Logger.getLogger(DeviceListAdapter.class.getSimpleName());
    private final int        deviceItemLayoutResource;
    private final int        _checkedColor;
    private final int        _iconColor;
    private ColorStateList   _defaultTitleColors;

    public DeviceListAdapter(Context context, int deviceItemLayoutResourceId) {

        // 0 as resource, getView inflates the item layout itself.
        super(context, 0);
        this.deviceItemLayoutResource = deviceItemLayoutResourceId;
        _checkedColor = ContextCompat.getColor(context, R.color.colorAccent);
        _iconColor = ContextCompat.getColor(context, R.color.colorPrimary);
    }

    /** @see ArrayAdapter#getView */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View workingView = getWorkingView(convertView);
        final ListItemViewHolder viewHolder = ListItemViewHolder.toContentEntryViewHolder(workingView);
        final DeviceViewModel dvm = getItem(position);
        if (dvm == null) {
            return workingView;
        }

        final boolean isServer = SharedApiActivity.MEDIA_SERVER_TYPE.equals(dvm.getDeviceType());

        if (_defaultTitleColors == null) {
            _defaultTitleColors = viewHolder.titleView.getTextColors();
        }
        viewHolder.titleView.setText(dvm.getTitle());
        viewHolder.subTitleView.setText(dvm.getSubTitle());
        if (viewHolder.descView != null) {
            viewHolder.descView.setText("");
            viewHolder.descView.setVisibility(View.GONE);
        }

        // A recycled row may have been the checked one, so both cases set the style
        final boolean checked = isActiveDevice(dvm, isServer);
        if (checked) {
            viewHolder.titleView.setTypeface(null, Typeface.BOLD);
            viewHolder.titleView.setTextColor(_checkedColor);
        }
        else {
            viewHolder.titleView.setTypeface(null, Typeface.NORMAL);
            viewHolder.titleView.setTextColor(_defaultTitleColors);
        }

        if (viewHolder.imageView != null) {
            viewHolder.imageView.setImageResource(isServer ? R.drawable.ic_device_server : R.drawable.ic_device_player);
            int padding = viewHolder.imageView.getResources().getDimensionPixelOffset(R.dimen.content_item_image_padding);
            viewHolder.imageView.setPadding(padding, padding, padding, padding);
            viewHolder.imageView.setColorFilter(checked ? _checkedColor : _iconColor);
        }
        return workingView;
    }

    /**
     * A server row is compared with the active server, any other row with the active player, by UDN.
     */
    private boolean isActiveDevice(DeviceViewModel dvm, boolean isServer) {
        final DeviceViewModel active = isServer
                ? SharedApiActivity.getActiveMediaServer()
                : SharedApiActivity.getActiveMediaPlayer();
        return active != null && active.getUdn() != null && active.getUdn().equals(dvm.getUdn());
    }

    private View getWorkingView(View convertView) {

        View workingView = convertView;
        if (null == workingView) {
            final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            workingView = inflater.inflate(deviceItemLayoutResource, null);
            _log.debug("Inflated a new device row...");
        }
        return workingView;
    }
}
