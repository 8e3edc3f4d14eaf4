package com.calvaria.android.mediahouselib.browse;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.teleal.cling.controlpoint.ControlPoint;
import org.teleal.cling.model.action.ActionException;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.contentdirectory.callback.Browse;
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Browses a ContentDirectory implementation asynchronously.
 *
 * SINGLE: one page (PAGE_SIZE entries from startPos) of the direct children of a container. Each
 * entry goes to onAddContent (items filtered by the AUDIO/MOVIE/IMAGE flags, containers always),
 * an empty page to NoResult, and onPostReceive(number returned by the server) comes last, posted
 * to the main thread so it runs after the entries the implementor posted itself.
 *
 * RECURSIVE: walks the container and its sub containers (depth or breadth first as Prefs says)
 * up to Prefs.getRecursionLimit() containers and Prefs.getRecursionItemLimit() items, keeps the
 * items of the wanted type and hands the whole list to onDone, ORDERED (walk order) or SHUFFLE.
 */
public class BrowseContentAsync {

    /** Entries asked for per Browse request. */
    public static final int PAGE_SIZE = 50;

    private static final String FILTER_ALL = "*";
    private static final String SORT_CRITERIA = "+dc:title";
    /** UPnP ContentDirectory error: unsupported or invalid sort criteria. */
    private static final int ERROR_INVALID_SORT = 709;

    private final Logger _log = Logger.getLogger(BrowseContentAsync.class.getSimpleName());

    private final Context _context;
    private final IBrowseContent _implementor;
    private final EnumSet<BrowseStyle> _style;
    private final Handler _mainHandler;
    /** Only the first failure of a walk is reported, so a failing server gives one message. */
    private boolean _failureReported = false;

    /**
     * Browse content in a ContentDirectory implementation asynchronously
     *
     * @param context     Calling activity context
     * @param implementor Receiver of the results
     * @param style       BrowseStyle flags; null or empty means SINGLE
     */
    public BrowseContentAsync(Context context, IBrowseContent implementor, EnumSet<BrowseStyle> style) {
        this._context = context;
        this._implementor = implementor;
        this._style = (style == null || style.isEmpty()) ? EnumSet.of(BrowseStyle.SINGLE) : EnumSet.copyOf(style);
        this._mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Checks the service, the active media server and its ContentDirectory, then starts the browse
     * on a worker thread. Returns false when the browse could not start (nothing is called back
     * then).
     */
    public boolean invoke(final String containerId, final int startPos, final IUpnpService modService) {
        if (modService == null) {
            _log.error(_context.getString(R.string.msg_no_service));
            UiUtil.showToast(_context, R.string.msg_no_service);
            return false;
        }

        DeviceViewModel dvm = modService.getActiveMediaServer();
        if (dvm == null) {
            _log.error(_context.getString(R.string.msg_no_active_mediaserver));
            UiUtil.showToast(_context, R.string.msg_no_active_mediaserver);
            return false;
        }

        Device device = dvm.getDevice();
        if (device == null) {
            _log.error(_context.getString(R.string.msg_no_active_device));
            UiUtil.showToast(_context, R.string.msg_no_active_device);
            return false;
        }

        if (!device.isFullyHydrated()) {
            UiUtil.showToast(_context, R.string.msg_device_under_descovery);
            return false;
        }

        final Service svcContentDirectory = device.findService(new UDAServiceId("ContentDirectory"));
        final ControlPoint controlPoint = modService.getControlPoint();
        if (svcContentDirectory == null || controlPoint == null) {
            _log.error(String.format("No ContentDirectory service or control point on %s", dvm.getTitle()));
            UiUtil.showToast(_context, R.string.msg_no_service);
            return false;
        }

        final String id = (containerId == null) ? "0" : containerId;
        _log.info(String.format("Browse %s from %d with style %s", id, startPos, _style));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (_style.contains(BrowseStyle.RECURSIVE)) {
                        walk(controlPoint, svcContentDirectory, id);
                    } else {
                        browseSingle(controlPoint, svcContentDirectory, id, startPos);
                    }
                } catch (Exception e) {
                    _log.error(String.format("Browse of %s failed: %s", id, e.getMessage()), e);
                    _implementor.onFailure(e.getMessage());
                    if (_style.contains(BrowseStyle.RECURSIVE)) {
                        _implementor.onDone(new ArrayList<ContentViewModel>());
                    } else {
                        postReceive(0);
                    }
                }
            }
        }, "BrowseContentAsync").start();
        return true;
    }

    private void browseSingle(ControlPoint cp, Service svc, String containerId, int startPos) {
        PageResult page = browsePage(cp, svc, containerId, startPos);
        if (page.failed) {
            reportFailure(page.message);
            postReceive(0);
            return;
        }

        DIDLContent didl = page.didl;
        int count = 0;
        for (Container childContainer : didl.getContainers()) {
            count++;
            _implementor.onAddContent(new ContentViewModel(childContainer));
        }
        for (Item childItem : didl.getItems()) {
            count++;
            ContentViewModel cvm = new ContentViewModel(childItem);
            if (matchesType(cvm)) {
                _implementor.onAddContent(cvm);
            }
        }
        _log.info(String.format("Received %d entries of %s from %d", count, containerId, startPos));

        if (count == 0) {
            _implementor.NoResult();
        }
        postReceive(count);
    }

    private void walk(ControlPoint cp, Service svc, String containerId) {
        int folderLimit = Math.max(1, Prefs.getRecursionLimit());
        int itemLimit = Math.max(1, Prefs.getRecursionItemLimit());
        boolean depthFirst = !Prefs.VAL_BREADTH_FIRST.equals(Prefs.getRecursionStyle());
        boolean sortFolderItems = _style.contains(BrowseStyle.AUDIO) && !_style.contains(BrowseStyle.SHUFFLE)
                && Prefs.sortAudioPlay();

        List<ContentViewModel> result = new ArrayList<ContentViewModel>();
        Deque<String> pending = new ArrayDeque<String>();
        pending.add(containerId);
        int folders = 0;

        while (!pending.isEmpty() && folders < folderLimit && result.size() < itemLimit) {
            String id = pending.pollFirst();
            folders++;
            List<String> subContainers = new ArrayList<String>();
            List<ContentViewModel> folderItems = new ArrayList<ContentViewModel>();

            int start = 0;
            while (true) {
                PageResult page = browsePage(cp, svc, id, start);
                if (page.failed) {
                    reportFailure(page.message);
                    break;
                }
                int count = 0;
                for (Container childContainer : page.didl.getContainers()) {
                    count++;
                    subContainers.add(childContainer.getId());
                }
                for (Item childItem : page.didl.getItems()) {
                    count++;
                    ContentViewModel cvm = new ContentViewModel(childItem);
                    if (matchesType(cvm)) {
                        folderItems.add(cvm);
                    }
                }
                start += count;
                if (count < PAGE_SIZE || result.size() + folderItems.size() >= itemLimit) {
                    break;
                }
            }

            if (sortFolderItems) {
                Collections.sort(folderItems, TITLE_ORDER);
            }
            for (ContentViewModel cvm : folderItems) {
                if (result.size() >= itemLimit) {
                    break;
                }
                result.add(cvm);
            }

            if (depthFirst) {
                // The sub containers go in front in their own order, so the first one is next.
                for (int i = subContainers.size() - 1; i >= 0; i--) {
                    pending.addFirst(subContainers.get(i));
                }
            } else {
                pending.addAll(subContainers);
            }
        }

        _log.info(String.format("Walk of %s visited %d containers and collected %d items", containerId, folders,
                result.size()));
        if (_style.contains(BrowseStyle.SHUFFLE)) {
            Collections.shuffle(result);
        }
        _implementor.onDone(result);
    }

    /**
     * Runs one Browse request and waits for its callbacks. A server that rejects the sort turns
     * server sorting off (Prefs.disableServerTrackSort) and the page is asked for again unsorted.
     */
    private PageResult browsePage(ControlPoint cp, Service svc, String containerId, int startPos) {
        boolean sort = Prefs.requestServerTrackSort();
        PageResult page = executeBrowse(cp, svc, containerId, startPos, sort);
        if (page.failed && sort && page.sortRejected) {
            _log.warn("Server rejected the sort criteria, server sort is turned off");
            Prefs.disableServerTrackSort();
            String msg = StringUtils.contains(page.message, "invalid sort criteria") ? page.message
                    : "invalid sort criteria: " + page.message;
            reportFailure(msg);
            page = executeBrowse(cp, svc, containerId, startPos, false);
        }
        return page;
    }

    private PageResult executeBrowse(ControlPoint cp, Service svc, String containerId, int startPos, boolean sort) {
        final PageResult page = new PageResult();
        SortCriterion[] orderBy = sort ? new SortCriterion[]{new SortCriterion(SORT_CRITERIA)} : new SortCriterion[0];

        Browse browse = new Browse(svc, containerId, BrowseFlag.DIRECT_CHILDREN, FILTER_ALL, startPos, (long) PAGE_SIZE,
                orderBy) {
            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                page.didl = didl;
            }

            @Override
            public void updateStatus(Browse.Status status) {
                _log.trace("Status: " + status.toString());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                page.failed = true;
                page.message = defaultMsg;
                ActionException ex = (invocation == null) ? null : invocation.getFailure();
                page.sortRejected = (ex != null && ex.getErrorCode() == ERROR_INVALID_SORT)
                        || StringUtils.containsIgnoreCase(defaultMsg, "sort criteria");
                _log.error(String.format("Browse failure: %s", defaultMsg));
            }
        };

        try {
            Future future = cp.execute(browse);
            if (future != null) {
                // The callbacks have run once the future is done.
                future.get();
            }
        } catch (Exception e) {
            _log.error(String.format("Browse of %s did not finish: %s", containerId, e.getMessage()), e);
            page.failed = true;
            page.message = e.getMessage();
        }

        if (!page.failed && page.didl == null) {
            page.didl = new DIDLContent();
        }
        return page;
    }

    private synchronized void reportFailure(String msg) {
        if (!_failureReported) {
            _failureReported = true;
            _implementor.onFailure(msg);
        }
    }

    /**
     * Posted to the main looper: the implementor posts the entries to its own handler on the main
     * thread, so this runs after them.
     */
    private void postReceive(final int count) {
        _mainHandler.post(new Runnable() {
            @Override
            public void run() {
                _implementor.onPostReceive(count);
            }
        });
    }

    /**
     * Items pass when no type flag is set or when they are of one of the flagged types.
     */
    private boolean matchesType(ContentViewModel cvm) {
        boolean filtered = false;
        if (_style.contains(BrowseStyle.AUDIO)) {
            filtered = true;
            if (cvm.isAudioItemOrDerivative()) return true;
        }
        if (_style.contains(BrowseStyle.MOVIE)) {
            filtered = true;
            if (cvm.isVideoItemOrDerivative()) return true;
        }
        if (_style.contains(BrowseStyle.IMAGE)) {
            filtered = true;
            if (cvm.isImageItemOrDerivative()) return true;
        }
        return !filtered;
    }

    private static final Comparator<ContentViewModel> TITLE_ORDER = new Comparator<ContentViewModel>() {
        @Override
        public int compare(ContentViewModel a, ContentViewModel b) {
            String ta = (a.Title == null) ? "" : a.Title;
            String tb = (b.Title == null) ? "" : b.Title;
            return ta.compareToIgnoreCase(tb);
        }
    };

    /** Outcome of one Browse request. */
    private static class PageResult {
        DIDLContent didl;
        boolean failed;
        boolean sortRejected;
        String message;
    }
}
