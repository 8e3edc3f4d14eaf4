/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.standin;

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
import org.teleal.cling.support.model.BrowseFlag;
import org.teleal.cling.support.model.DIDLContent;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Protocol;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.SortCriterion;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.container.MusicAlbum;
import org.teleal.cling.support.model.container.StorageFolder;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.Movie;
import org.teleal.cling.support.model.item.MusicTrack;
import org.teleal.cling.support.model.item.Photo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in UPnP MediaServer whose ContentDirectory serves a real folder: containers
 * (object.container.storageFolder, or object.container.album.musicAlbum for a folder holding
 * music files, as media servers show albums) are its folders, items are its files, classed by extension
 * (musicTrack, photo, movie, else object.item). Ids are paths relative to the folder with '/'
 * ("0" is the folder itself, its parent id "-1"). Each item has one resource: file:// and the file's path
 * with protocol info "http-get:*:&lt;mime&gt;:*" and the file size. A music track's album (upnp:album) is
 * the name of its folder. Hidden entries (".name") are left out.
 * The folder comes from the system property {@value #FOLDER_PROPERTY}, else the environment
 * variable {@value #FOLDER_ENV}; without one the server is not announced.
 */
public class StandInMediaServer implements ActionExecutor {

    public static final String FOLDER_PROPERTY = "mediahouse.server.folder";
    public static final String FOLDER_ENV = "MEDIAHOUSE_SERVER_FOLDER";
    public static final String FRIENDLY_NAME = "Stand-in Media Server";
    public static final UDN DEVICE_UDN = UDN.uniqueSystemIdentifier(FRIENDLY_NAME);
    public static final String ROOT_ID = "0";

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[][] types = {
                {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"ogg", "audio/ogg"},
                {"oga", "audio/ogg"}, {"opus", "audio/ogg"}, {"flac", "audio/flac"}, {"wav", "audio/wav"},
                {"wma", "audio/x-ms-wma"}, {"aif", "audio/aiff"}, {"aiff", "audio/aiff"}, {"mka", "audio/x-matroska"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"},
                {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mkv", "video/x-matroska"}, {"avi", "video/x-msvideo"},
                {"mov", "video/quicktime"}, {"wmv", "video/x-ms-wmv"}, {"webm", "video/webm"}, {"3gp", "video/3gpp"},
                {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"}, {"ts", "video/mp2t"},
        };
        for (String[] t : types) MIME_TYPES.put(t[0], t[1]);
    }

    private static volatile StandInMediaServer instance;

    private final File folder;
    private final RemoteDevice device;

    /**
     * @return the configured folder if it is a directory, else null.
     */
    public static File configuredFolder() {
        String path = System.getProperty(FOLDER_PROPERTY);
        if (path == null || path.trim().isEmpty()) path = System.getenv(FOLDER_ENV);
        if (path == null || path.trim().isEmpty()) return null;
        File f = new File(path.trim());
        return f.isDirectory() ? f : null;
    }

    /** @return the server most recently created (by a search), or null. */
    public static StandInMediaServer getInstance() {
        return instance;
    }

    public StandInMediaServer(File folder) {
        File f;
        try {
            f = folder.getCanonicalFile();
        } catch (IOException ex) {
            f = folder.getAbsoluteFile();
        }
        this.folder = f;
        RemoteService contentDirectory = new RemoteService(new UDAServiceType("ContentDirectory"),
                new UDAServiceId("ContentDirectory"), this, "Browse", "Search");
        device = new RemoteDevice(new DeviceIdentity(DEVICE_UDN), new UDADeviceType("MediaServer", 1),
                new DeviceDetails(FRIENDLY_NAME, new ManufacturerDetails("In-process stand-in"),
                        new ModelDetails(FRIENDLY_NAME, "Serves the folder " + this.folder.getName(), "1")),
                contentDirectory);
        instance = this;
    }

    public RemoteDevice getDevice() {
        return device;
    }

    public File getFolder() {
        return folder;
    }

    public void execute(ActionInvocation invocation) throws ActionException {
        String action = invocation.getAction().getName();
        // Browse and Search never read the Filter argument, so every property the object carries
        // is returned whatever the filter asks for. A real ContentDirectory uses Filter to choose
        // the optional properties it returns.
        if (action.equals("Browse")) browse(invocation);
        else if (action.equals("Search")) search(invocation);
        else throw new ActionException(ErrorCode.INVALID_ACTION, action);
    }

    private void browse(ActionInvocation inv) throws ActionException {
        File target = fileOf(string(inv, "ObjectID"));
        BrowseFlag flag = BrowseFlag.valueOrNullOf(string(inv, "BrowseFlag"));
        if (flag == null) throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "BrowseFlag");
        List<DIDLObject> found = new ArrayList<>();
        if (flag == BrowseFlag.METADATA) {
            found.add(toObject(target));
        } else {
            if (!target.isDirectory()) throw new ActionException(710, "No such container");
            for (File child : children(target)) found.add(toObject(child));
        }
        reply(inv, found);
    }

    private void search(ActionInvocation inv) throws ActionException {
        File container = fileOf(string(inv, "ContainerID"));
        if (!container.isDirectory()) throw new ActionException(710, "No such container");
        SearchCriteria criteria;
        try {
            criteria = new SearchCriteria(string(inv, "SearchCriteria"));
        } catch (IllegalArgumentException ex) {
            throw new ActionException(708, "Unsupported or invalid search criteria: " + ex.getMessage());
        }
        List<DIDLObject> found = new ArrayList<>();
        collect(container, criteria, found);
        reply(inv, found);
    }

    private void collect(File dir, SearchCriteria criteria, List<DIDLObject> found) {
        for (File child : children(dir)) {
            DIDLObject o = toObject(child);
            if (criteria.matches(o)) found.add(o);
            if (child.isDirectory()) collect(child, criteria, found);
        }
    }

    /** Sorts, pages and sets the outputs Result, NumberReturned, TotalMatches, UpdateID. */
    private void reply(ActionInvocation inv, List<DIDLObject> found) throws ActionException {
        SortCriterion[] sort;
        try {
            sort = SortCriterion.valueOf(string(inv, "SortCriteria"));
        } catch (IllegalArgumentException ex) {
            throw new ActionException(709, "Unsupported or invalid sort criteria: " + ex.getMessage());
        }
        for (SortCriterion c : sort) {
            if (!SORTABLE.contains(c.getPropertyName())) {
                throw new ActionException(709, "Unsupported or invalid sort criteria: " + c);
            }
        }
        Collections.sort(found, comparator(sort));
        long start = number(inv, "StartingIndex");
        long count = number(inv, "RequestedCount");
        int from = (int) Math.min(start, found.size());
        int to = count == 0 ? found.size() : (int) Math.min(found.size(), from + count);
        DIDLContent didl = new DIDLContent();
        for (DIDLObject o : found.subList(from, to)) didl.addObject(o);
        inv.setOutput("Result", didl);
        inv.setOutput("NumberReturned", new UnsignedIntegerFourBytes(to - from));
        inv.setOutput("TotalMatches", new UnsignedIntegerFourBytes(found.size()));
        // UpdateID is always 1, even when files in the folder change between calls. A real
        // ContentDirectory raises it when its content changes.
        inv.setOutput("UpdateID", new UnsignedIntegerFourBytes(1));
    }

    private static final List<String> SORTABLE = Arrays.asList("dc:title", "dc:creator", "dc:date", "upnp:class", "@id");

    /** By the criteria in order; then folders before files, then title, then id. */
    private static Comparator<DIDLObject> comparator(final SortCriterion[] sort) {
        return new Comparator<DIDLObject>() {
            public int compare(DIDLObject a, DIDLObject b) {
                for (SortCriterion c : sort) {
                    int cmp = compareValues(first(a, c.getPropertyName()), first(b, c.getPropertyName()));
                    if (cmp != 0) return c.isAscending() ? cmp : -cmp;
                }
                boolean ca = a instanceof Container;
                boolean cb = b instanceof Container;
                if (ca != cb) return ca ? -1 : 1;
                int cmp = compareValues(a.getTitle(), b.getTitle());
                return cmp != 0 ? cmp : a.getId().compareTo(b.getId());
            }
        };
    }

    private static String first(DIDLObject o, String property) {
        List<String> values = SearchCriteria.values(o, property);
        return values.isEmpty() ? null : values.get(0);
    }

    private static int compareValues(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        return a.compareToIgnoreCase(b);
    }

    private List<File> children(File dir) {
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().startsWith(".") && (f.isDirectory() || f.isFile())) list.add(f);
            }
        }
        return list;
    }

    private DIDLObject toObject(File f) {
        String id = idOf(f);
        String parentId = f.equals(folder) ? "-1" : idOf(f.getParentFile());
        if (f.isDirectory()) {
            List<File> children = children(f);
            boolean album = false;
            for (File child : children) album |= child.isFile() && mimeOf(child).startsWith("audio/");
            Container c = album ? new MusicAlbum(id, parentId, f.getName(), null, children.size())
                    : new StorageFolder(id, parentId, f.getName(), null, children.size(), null);
            c.setSearchable(true);
            return c;
        }
        String name = f.getName();
        String mime = mimeOf(f);
        Item item;
        if (mime.startsWith("audio/")) {
            item = new MusicTrack();
            if (!f.getParentFile().equals(folder)) ((MusicTrack) item).setAlbum(f.getParentFile().getName());
        }
        else if (mime.startsWith("image/")) item = new Photo();
        else if (mime.startsWith("video/")) item = new Movie();
        else item = new Item();
        item.setId(id);
        item.setParentID(parentId);
        item.setTitle(name);
        item.addResource(new Res(new ProtocolInfo(Protocol.HTTP_GET, ProtocolInfo.WILDCARD, mime, ProtocolInfo.WILDCARD),
                f.length(), "file://" + f.getAbsolutePath()));
        item.addProperty(new DIDLObject.Property.DC.DATE(
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(f.lastModified()))));
        return item;
    }

    private static String mimeOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String mime = MIME_TYPES.get(dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return mime == null ? "application/octet-stream" : mime;
    }

    private String idOf(File f) {
        if (f.equals(folder)) return ROOT_ID;
        return folder.toURI().relativize(f.toURI()).getPath().replaceAll("/$", "");
    }

    private File fileOf(String id) throws ActionException {
        if (id == null || id.isEmpty()) throw new ActionException(701, "No such object");
        if (id.equals(ROOT_ID)) return folder;
        for (String part : id.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..") || part.startsWith(".")) {
                throw new ActionException(701, "No such object: " + id);
            }
        }
        File f = new File(folder, id.replace('/', File.separatorChar));
        if (!f.exists()) throw new ActionException(701, "No such object: " + id);
        return f;
    }

    private static String string(ActionInvocation inv, String name) {
        Object v = inv.getInput(name) == null ? null : inv.getInput(name).getValue();
        return v == null ? null : v.toString();
    }

    private static long number(ActionInvocation inv, String name) throws ActionException {
        Object v = inv.getInput(name) == null ? null : inv.getInput(name).getValue();
        if (v == null) return 0;
        if (v instanceof UnsignedIntegerFourBytes) return ((UnsignedIntegerFourBytes) v).getValue();
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException ex) {
            throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, name);
        }
    }
}
