package com.calvaria.android.mediahouselib.viewmodel;

import com.calvaria.android.mediahouselib.SharedApiActivity;

import org.apache.log4j.Logger;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Icon;

/**
 * A media server or media player shown in the device lists, or the local player (this device).
 * Devices are equal when their UDNs are.
 */
public class DeviceViewModel {
    
    public static final String LOCAL_PLAYER_TITLE = "This device";
    public static final String LOCAL_PLAYER_SUBTITLE = "Plays on this phone or tablet";
    public static final String LOCAL_PLAYER_TYPE = "MediaRenderer";
    
    private final String _udn;
    private final String _title;
    private final String _subTitle;
    private final String _deviceType;
    private final Icon _icon;
    private final Device _device;
    
    private static final Logger _log = Logger.getLogger(DeviceViewModel.class.getSimpleName());
    
    /**
     * The local player, udn SharedApiActivity.PREF_DEFAULT_MEDIA_PLAYER_VALUE.
     */
    public DeviceViewModel() {
        _udn = SharedApiActivity.PREF_DEFAULT_MEDIA_PLAYER_VALUE;
        _title = LOCAL_PLAYER_TITLE;
        _subTitle = LOCAL_PLAYER_SUBTITLE;
        _deviceType = LOCAL_PLAYER_TYPE;
        _icon = null;
        _device = null;
    }
    
    /**
     * A device found on the network. The udn is its identifier string, without "uuid:".
     */
    public DeviceViewModel(Device device) {
        _device = device;
        _udn = (device.getIdentity() != null && device.getIdentity().getUdn() != null)
                ? device.getIdentity().getUdn().getIdentifierString() : null;
        _title = (device.getDetails() != null && device.getDetails().getFriendlyName() != null)
                ? device.getDetails().getFriendlyName() : device.getDisplayString();
        _subTitle = device.getDisplayString();
        _deviceType = (device.getType() != null) ? device.getType().getType() : null;
        _icon = firstIcon(device);
        _log.debug(String.format("Device %s (%s) type %s", _title, _udn, _deviceType));
    }
    
    private static Icon firstIcon(Device device) {
        if (device.hasIcons()) {
            Icon[] icons = device.getIcons();
            if (icons != null && icons.length > 0) {
                return icons[0];
            }
        }
        return null;
    }
    
    public String getUdn() {
        return _udn;
    }
    
    /**
     * The friendly name.
     */
    public String getTitle() {
        return _title;
    }
    
    /**
     * The display string, friendly name with model.
     */
    public String getSubTitle() {
        return _subTitle;
    }
    
    /**
     * "MediaServer" or "MediaRenderer".
     */
    public String getDeviceType() {
        return _deviceType;
    }
    
    /**
     * The device's first icon, null when it has none (and for the local player).
     */
    public Icon getIcon() {
        return _icon;
    }
    
    /**
     * URI of the first icon as the device gives it, null when there is none.
     */
    public String getIconUri() {
        return (_icon != null && _icon.getUri() != null) ? _icon.getUri().toString() : null;
    }
    
    /**
     * The Cling device, null for the local player.
     */
    public Device getDevice() {
        return _device;
    }
    
    public boolean isLocalPlayer() {
        return _device == null && SharedApiActivity.PREF_DEFAULT_MEDIA_PLAYER_VALUE.equals(_udn);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DeviceViewModel)) {
            return false;
        }
        DeviceViewModel other = (DeviceViewModel) o;
        return _udn != null && _udn.equals(other._udn);
    }
    
    @Override
    public int hashCode() {
        return (_udn == null) ? 0 : _udn.hashCode();
    }
    
    @Override
    public String toString() {
        return _title;
    }
}
