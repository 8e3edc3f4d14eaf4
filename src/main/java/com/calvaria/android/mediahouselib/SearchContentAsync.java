/*
 * Runs a title search on the active media server's ContentDirectory and passes the hits to an
 * IBrowseContent implementor. invoke works through a chain of checks: UPnP service, active media
 * server, its device, a fully discovered device, and a ContentDirectory service. At the first gap
 * it shows a toast and returns. Otherwise it sends five Search actions through the control point,
 * one per content class, all sharing the same title criterion. Each reply arrives on a Search
 * callback and goes through onReceiveSearchResult, which hands every container and item to the
 * implementor and adds to two counters guarded by this object's lock. The counters are set only at
 * construction and the no-result check waits for exactly five replies, so the check fits one
 * invoke per instance.
 */
package com.calvaria.android.mediahouselib;

import android.content.Context;

import com.calvaria.android.mediahouselib.browse.IBrowseContent;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.apache.log4j.Logger;
import org.teleal.cling.controlpoint.ActionCallback;
import org.teleal.cling.model.action.ActionInvocation;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.UDAServiceId;
import org.teleal.cling.support.contentdirectory.callback.Search;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * Search for content in a ContentDirectory implementation asynchronously
 *
 */
public class SearchContentAsync {

    private final Logger _log = Logger.getLogger(SearchContentAsync.class.getSimpleName());

    private Context _context;
    /**
     * Receives each found entry, the per-reply count, failures and the no-result signal, all from
     * the Search callbacks.
     */
    private IBrowseContent _implementor;
    private int _searchResultCount = 0;
    /**
     * Counts replies that onReceiveSearchResult handled without an exception; failure callbacks do
     * not add to it, and both counters change only under this object's lock.
     */
    private int _threadCount = 0;

    /**
     * Search for content in a ContentDirectory implementation asynchronously
     *
     * @param context Calling activity context
     * @param implementor Calling activity handler
     */
    public SearchContentAsync(Context context, IBrowseContent implementor)
    {
        this._context = context;
        this._implementor = implementor;
    }

    public void invoke(String containerId, int startPos, String searchString, IUpnpService modService ) {
        if(modService == null)
        {
            String val = _context.getString(R.string.msg_no_service);
            UiUtil.showToast(_context, R.string.msg_no_service);
            _log.error(val);
            return;
        }

        DeviceViewModel dvm = modService.getActiveMediaServer();
        if(dvm==null)
        {
            String val = _context.getString(R.string.msg_no_active_mediaserver);
            UiUtil.showToast(_context, R.string.msg_no_active_mediaserver);
            _log.error(val);
            return;
        }

        Device device = dvm.getDevice();
        if(device==null)
        {
            String val = _context.getString(R.string.msg_no_active_device);
            UiUtil.showToast(_context, R.string.msg_no_active_device);
            _log.error(val);
            return;
        }

        // The services of a device still under discovery may not be fully described yet, so the
        // search waits until it is hydrated; this case only toasts and does not log.
        if(!device.isFullyHydrated())
        {
            UiUtil.showToast(_context, R.string.msg_device_under_descovery);
            return;
        }

        Service svcContentDirectory =  device.findService(new UDAServiceId("ContentDirectory"));
        if(svcContentDirectory==null)
        {
            String val = _context.getString(R.string.msg_no_searchcontent_capabilities);
            UiUtil.showToast(_context, R.string.msg_no_searchcontent_capabilities);
            _log.error(val);
            return;
        }

        // With searchString Blue the main criterion becomes dc:title contains "Blue", and the
        // album search then sends dc:title contains "Blue" and upnp:class =
        // "object.container.album.musicAlbum".
        String criteriaTemplate = "dc:title contains \"%s\"";

        // Each search narrows the title criteria to one content class
        // A quote or backslash in the text is escaped, so it stays inside the quoted value
        String mainCriteria = String.format(criteriaTemplate, searchString.replace("\\", "\\\\").replace("\"", "\\\""));
        // Albums, artists and tracks use "=" and match that class exactly; images and videos below
        // use derivedfrom, so subclasses of those item classes match as well.
        criteriaTemplate = "%s and upnp:class = \"object.container.album.musicAlbum\"";
        String criteria = String.format(criteriaTemplate, mainCriteria);
        _log.info("Calling Search on Cling... ");
        ActionCallback actCbSearch = createSearchCallback(svcContentDirectory, containerId, startPos, criteria);
        _log.trace("Calling Search on Cling... for Criteria: "+criteria);
        // execute returns without waiting for the reply, so the five searches run side by side and
        // their replies can reach onReceiveSearchResult in any order.
        modService.getControlPoint().execute(actCbSearch);

        criteriaTemplate = "%s and upnp:class = \"object.container.person.musicArtist\"";
        criteria = String.format(criteriaTemplate, mainCriteria);
        actCbSearch = createSearchCallback(svcContentDirectory, containerId, startPos, criteria);
        _log.trace("Calling Search on Cling... for Criteria: "+criteria);
        modService.getControlPoint().execute(actCbSearch);

        criteriaTemplate = "%s and upnp:class = \"object.item.audioItem.musicTrack\"";
        criteria = String.format(criteriaTemplate, mainCriteria);
        actCbSearch = createSearchCallback(svcContentDirectory, containerId, startPos, criteria);
        _log.trace("Calling Search on Cling... for Criteria: "+criteria);
        modService.getControlPoint().execute(actCbSearch);

        criteriaTemplate = "%s and upnp:class derivedfrom \"object.item.imageItem\"";
        criteria = String.format(criteriaTemplate, mainCriteria);
        actCbSearch = createSearchCallback(svcContentDirectory, containerId, startPos, criteria);
        _log.trace("Calling Search on Cling... for Criteria: "+criteria);
        modService.getControlPoint().execute(actCbSearch);

        criteriaTemplate = "%s and upnp:class derivedfrom \"object.item.videoItem\"";
        criteria = String.format(criteriaTemplate, mainCriteria);
        actCbSearch = createSearchCallback(svcContentDirectory, containerId, startPos, criteria);
        _log.trace("Calling Search on Cling... for Criteria: "+criteria);
        modService.getControlPoint().execute(actCbSearch);
    }

    /**
     * Builds one Search action whose callbacks route a reply into the shared counting path and a
     * failure straight to the implementor.
     */
    private ActionCallback createSearchCallback(Service svc, String containerId, int startPos, String searchCriteria)
    {
        final String sortCriteria = "+dc:title";
        final String filterCriteria = "*";
        // Every search starts from the given container and position, returns all properties
        // ("*"), asks for at most 20 results, and sorts by ascending title.
        return  new  Search(svc, containerId, searchCriteria, filterCriteria, startPos, (long)20, new org.teleal.cling.support.model.SortCriterion(sortCriteria)) {
            @Override
            public void received(ActionInvocation actionInvocation, DIDLContent didl) {
                onReceiveSearchResult(didl);
            }

            @Override
            public void updateStatus(Search.Status status) {
                _log.trace("Status: "+ status.toString());
            }

            @Override
            public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
                // A failed search is passed on with the default message and does not touch the
                // counters.
                _implementor.onFailure(defaultMsg);
            }
        };
    }

    /**
     * Must be read under the same lock as addToResultCount. Example: five replies with 0, 0, 0, 0
     * and 0 hits give true; if any one had 3 hits the total is 3 and it gives false, and before
     * the fifth reply it is false whatever the total.
     */
    private synchronized boolean searchHasNoResult()
    {
        return (_threadCount == 5 && _searchResultCount == 0);
    }

    private synchronized void addToResultCount(int count)
    {
        _searchResultCount += count;
        _threadCount++;
    }

    /**
     * Example: a reply with 2 containers and 3 items hands five view models to onAddContent, adds
     * 5 to the total, and ends with onPostReceive(5).
     */
    private void onReceiveSearchResult(DIDLContent didl) {
        _log.info("Received data from Cling...");
        int containerSize = 0;
        int itemSize = 0;
        try {
            containerSize = didl.getContainers().size();
            String sText = String.format("Container Size : %s", Integer.toString(containerSize));

            // Containers are handed over before items, so within one reply all container entries
            // come before item entries.
            for (Container childContainer : didl.getContainers()) {
                ContentViewModel cvm = new ContentViewModel(childContainer);
                _implementor.onAddContent(cvm);
            }

            itemSize = didl.getItems().size();
            sText += String.format(" Item Size : %s", Integer.toString(itemSize));

            _log.trace(sText);

            for (org.teleal.cling.support.model.item.Item childItem : didl.getItems()) {
                ContentViewModel cvm = new ContentViewModel(childItem);
                _implementor.onAddContent(cvm);
            }

            int foundCount = containerSize + itemSize;
            // Counted only after all entries are passed to the implementor. An exception above
            // skips the count for this reply.
            // One lock over both calls, so only the last reply sees the full count
            boolean noResult;
            synchronized (this) {
                addToResultCount(foundCount);
                noResult = searchHasNoResult();
            }
            if(noResult) {
                _implementor.NoResult();
            }
        } catch (Exception e) {
            String errorMsg = String.format("Failed onReceive data parsing: %s", e.getMessage());
            _log.error(errorMsg, e);
        } finally {
            // Runs even when parsing fails; the sizes then hold whatever was read before the
            // exception, so onPostReceive is called once per reply with 0 or a partial count.
            int resultCount = containerSize + itemSize;
            _implementor.onPostReceive(resultCount);
        }
    }
}
