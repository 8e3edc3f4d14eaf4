/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.standin;

import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionExecutor;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.meta.DeviceDetails;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.meta.ManufacturerDetails;
import org.teleal.cling.model.meta.ModelDetails;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.model.meta.RemoteService;
import org.teleal.cling.model.types.ErrorCode;
import org.teleal.cling.model.types.UDADeviceType;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.model.types.UDAServiceType;
import org.teleal.cling.model.types.UDN;
import org.teleal.cling.model.types.UnsignedIntegerFourBytes;
import org.teleal.cling.support.model.PositionInfo;
import org.teleal.cling.support.model.SeekMode;
import org.teleal.cling.support.model.TransportState;
import org.teleal.cling.support.model.TransportStatus;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in UPnP MediaRenderer (instance 0 only) that plays nothing but keeps the state a renderer
 * reports. AVTransport: current URI and metadata; NO_MEDIA_PRESENT until a URI is set, then
 * STOPPED / PLAYING / PAUSED_PLAYBACK; the position runs from a clock while PLAYING; Seek takes
 * REL_TIME (or ABS_TIME) targets within the track; at the track's end the transport goes STOPPED
 * and keeps reporting the track's end position (as renderers that hold their last position do),
 * while a Stop action goes back to position 0. The track duration is the duration attribute of the first res element of the URI's
 * DIDL-Lite metadata, else the system property {@value #DURATION_PROPERTY} (seconds, default 300).
 * A new URI while PLAYING keeps playing from the new track's start; otherwise it leaves the
 * transport STOPPED. RenderingControl: Master volume 0-100 (starts at 50) and mute.
 * <p>
 * The clock is android.os.SystemClock.elapsedRealtime() (under Robolectric it moves when the main
 * looper's time is advanced), or System.nanoTime() where that is not available.
 */
public class StandInMediaRenderer implements ActionExecutor {

    public static final String DURATION_PROPERTY = "mediahouse.renderer.duration";
    public static final long DEFAULT_DURATION_SECONDS = 300;
    public static final String FRIENDLY_NAME = "Stand-in Media Renderer";
    public static final UDN DEVICE_UDN = UDN.uniqueSystemIdentifier(FRIENDLY_NAME);

    private static volatile StandInMediaRenderer instance;
    private static final boolean ANDROID_CLOCK = androidClockWorks();

    private final RemoteDevice device;

    private String uri;
    private String metaData;
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    private long durationMs;
    private long positionMs;
    private long playStartedAt;
    private int volume = 50;
    private boolean mute;

    /** @return the renderer most recently created (by a search), or null. */
    public static StandInMediaRenderer getInstance() {
        return instance;
    }

    public StandInMediaRenderer() {
        RemoteService avTransport = new RemoteService(new UDAServiceType("AVTransport"),
                new UDAServiceId("AVTransport"), this,
                "SetAVTransportURI", "Play", "Pause", "Stop", "Seek", "GetPositionInfo", "GetTransportInfo");
        RemoteService renderingControl = new RemoteService(new UDAServiceType("RenderingControl"),
                new UDAServiceId("RenderingControl"), this, "SetVolume", "GetVolume", "SetMute", "GetMute");
        device = new RemoteDevice(new DeviceIdentity(DEVICE_UDN), new UDADeviceType("MediaRenderer", 1),
                new DeviceDetails(FRIENDLY_NAME, new ManufacturerDetails("In-process stand-in"),
                        new ModelDetails(FRIENDLY_NAME, "Keeps transport, volume and mute state", "1")),
                avTransport, renderingControl);
        instance = this;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    public synchronized TransportState getTransportState() {
        update();
        return state;
    }

    public synchronized String getCurrentURI() {
        return uri;
    }

    public synchronized String getCurrentURIMetaData() {
        return metaData;
    }

    public synchronized long getPositionSeconds() {
        update();
        return position() / 1000;
    }

    public synchronized long getDurationSeconds() {
        return durationMs / 1000;
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized boolean isMute() {
        return mute;
    }

    public synchronized void execute(ActionInvocation inv) throws ActionException {
        update();
        String action = inv.getAction().getName();
        if (action.equals("SetAVTransportURI")) {
            String newUri = string(inv, "CurrentURI");
            if (newUri == null || newUri.trim().isEmpty()) {
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "CurrentURI is empty");
            }
            uri = newUri;
            metaData = string(inv, "CurrentURIMetaData");
            durationMs = durationOf(metaData) * 1000;
            positionMs = 0;
            playStartedAt = now();
            if (state != TransportState.PLAYING) state = TransportState.STOPPED;
        } else if (action.equals("Play")) {
            if (uri == null) throw new ActionException(701, "Transition not available: no media");
            if (state != TransportState.PLAYING) {
                // The Speed argument of Play is never read, so playback always runs at normal
                // speed, and GetTransportInfo always reports a CurrentSpeed of "1".
                playStartedAt = now();
                state = TransportState.PLAYING;
            }
        } else if (action.equals("Pause")) {
            if (state == TransportState.PLAYING) {
                positionMs = position();
                state = TransportState.PAUSED_PLAYBACK;
            } else if (state != TransportState.PAUSED_PLAYBACK) {
                throw new ActionException(701, "Transition not available: " + state);
            }
        } else if (action.equals("Stop")) {
            if (uri != null) {
                state = TransportState.STOPPED;
                positionMs = 0;
            }
        } else if (action.equals("Seek")) {
            seek(string(inv, "Unit"), string(inv, "Target"));
        } else if (action.equals("GetPositionInfo")) {
            String rel = ModelUtil.toTimeString(position() / 1000);
            inv.setOutput("Track", new UnsignedIntegerFourBytes(uri == null ? 0 : 1));
            inv.setOutput("TrackDuration", ModelUtil.toTimeString(durationMs / 1000));
            inv.setOutput("TrackMetaData", metaData == null ? PositionInfo.NOT_IMPLEMENTED : metaData);
            inv.setOutput("TrackURI", uri == null ? "" : uri);
            inv.setOutput("RelTime", rel);
            // With one track per URI, the absolute time is always the same as the relative time.
            inv.setOutput("AbsTime", rel);
            inv.setOutput("RelCount", Integer.MAX_VALUE);
            inv.setOutput("AbsCount", Integer.MAX_VALUE);
        } else if (action.equals("GetTransportInfo")) {
            inv.setOutput("CurrentTransportState", state.getValue());
            inv.setOutput("CurrentTransportStatus", TransportStatus.OK.getValue());
            inv.setOutput("CurrentSpeed", "1");
        } else if (action.equals("SetVolume")) {
            checkChannel(inv);
            long v = number(inv, "DesiredVolume");
            if (v < 0 || v > 100) throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "DesiredVolume " + v);
            volume = (int) v;
        } else if (action.equals("GetVolume")) {
            checkChannel(inv);
            inv.setOutput("CurrentVolume", volume);
        } else if (action.equals("SetMute")) {
            checkChannel(inv);
            String m = string(inv, "DesiredMute");
            if ("1".equals(m) || "true".equalsIgnoreCase(m)) mute = true;
            else if ("0".equals(m) || "false".equalsIgnoreCase(m)) mute = false;
            else throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "DesiredMute " + m);
        } else if (action.equals("GetMute")) {
            checkChannel(inv);
            inv.setOutput("CurrentMute", mute);
        } else {
            throw new ActionException(ErrorCode.INVALID_ACTION, action);
        }
    }

    private void seek(String unit, String target) throws ActionException {
        SeekMode mode;
        try {
            mode = SeekMode.valueOrExceptionOf(unit);
        } catch (IllegalArgumentException ex) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unit " + unit);
        }
        if (mode != SeekMode.REL_TIME && mode != SeekMode.ABS_TIME) {
            throw new ActionException(710, "Seek mode not supported: " + unit);
        }
        if (uri == null) throw new ActionException(701, "Transition not available: no media");
        long targetMs;
        try {
            targetMs = ModelUtil.fromTimeString(target) * 1000;
        } catch (IllegalArgumentException ex) {
            throw new ActionException(711, "Illegal seek target: " + target);
        }
        if (targetMs > durationMs) throw new ActionException(711, "Illegal seek target: " + target);
        positionMs = targetMs;
        playStartedAt = now();
    }

    /** Ends a track that has played to its duration. */
    private void update() {
        if (state == TransportState.PLAYING && positionMs + (now() - playStartedAt) >= durationMs) {
            state = TransportState.STOPPED;
            positionMs = durationMs;
        }
    }

    private long position() {
        if (state != TransportState.PLAYING) return positionMs;
        return Math.min(durationMs, positionMs + (now() - playStartedAt));
    }

    private static long durationOf(String metaData) {
        long fallback = Long.getLong(DURATION_PROPERTY, DEFAULT_DURATION_SECONDS);
        if (metaData == null || !metaData.trim().startsWith("<")) return fallback;
        try {
            NodeList res = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(metaData))).getElementsByTagName("res");
            for (int i = 0; i < res.getLength(); i++) {
                String d = ((Element) res.item(i)).getAttribute("duration");
                if (d != null && !d.isEmpty()) {
                    long seconds = ModelUtil.fromTimeString(d);
                    if (seconds > 0) return seconds;
                }
            }
        } catch (Exception ex) {
            // not DIDL-Lite we can read: use the default
        }
        return fallback;
    }

    private static void checkChannel(ActionInvocation inv) throws ActionException {
        String channel = string(inv, "Channel");
        if (channel != null && !channel.equals("Master")) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Channel " + channel);
        }
    }

    private static String string(ActionInvocation inv, String name) {
        Object v = inv.getInput(name) == null ? null : inv.getInput(name).getValue();
        return v == null ? null : v.toString();
    }

    private static long number(ActionInvocation inv, String name) throws ActionException {
        Object v = inv.getInput(name) == null ? null : inv.getInput(name).getValue();
        if (v instanceof UnsignedIntegerFourBytes) return ((UnsignedIntegerFourBytes) v).getValue();
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException ex) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, name + " " + v);
        }
    }

    private static boolean androidClockWorks() {
        try {
            android.os.SystemClock.elapsedRealtime();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    private static long now() {
        return ANDROID_CLOCK ? android.os.SystemClock.elapsedRealtime() : System.nanoTime() / 1000000L;
    }
}
