package com.calvaria.android.mediahouselib.viewmodel;

import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.MovieInfoProvider;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.PersonWithRole;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;

/**
 * One entry of a media server's content directory (a container or an item), or a row of the
 * content table. Fields are public and read directly by adapters, services and tables.
 */
public class ContentViewModel {
    
    /**
     * DefaultResource value of content that has no placeholder drawable (the empty and the default
     * type). Adapters skip setting an image for it, and browse results with it are not listed.
     */
    public static final int NO_DEFAULT_RESOURCE = -17;
    
    // UPnP class names, "object.item.audioItem.musicTrack" is derived from "object.item.audioItem"
    public static final String CLASS_CONTAINER = "object.container";
    public static final String CLASS_PHOTO_ALBUM = "object.container.album.photoAlbum";
    public static final String CLASS_ITEM = "object.item";
    public static final String CLASS_AUDIO_ITEM = "object.item.audioItem";
    public static final String CLASS_VIDEO_ITEM = "object.item.videoItem";
    public static final String CLASS_IMAGE_ITEM = "object.item.imageItem";
    
    /**
     * What is known of a music track besides title and artist.
     */
    public static class MusicItemInfo {
        public String AlbumName;
        public String ArtistName;
        public String Genre;
        public String Date;
        public String Duration;     // "H+:MM:SS[.F+]" as the server gives it
    }
    
    // Content directory object id
    public String Id;
    public String Title;
    public String Subtitle;
    // UPnP class, e.g. "object.item.videoItem.movie"
    public String ClassName;
    public ContentType Type;
    public String ServerName;
    // Parent container id on the server
    public String Path;
    public String DeviceUdn;
    public String ResourceUri;
    public String ArtworkUri;
    // Mime type of the resource, e.g. "audio/mpeg"
    public String MimeType_2;
    // Resource size in bytes, 0 when unknown
    public long Size;
    public int DefaultResource;
    public MusicItemInfo MusicItem;
    
    // Database: row id in the content table, its category, and the movie source row
    public long DbId;
    public long CategoryId;
    public long ParentDbId;
    
    // Movies
    public MovieViewModel MovieInfo;
    public MovieSearchStyle MovieSearchStyle;
    
    // Downloads: percent done and bytes done
    public int DProgress;
    public long DSize;
    
    private boolean _nowPlaying;
    
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    private static final Logger _log = Logger.getLogger(ContentViewModel.class.getSimpleName());
    
    /**
     * An empty item, filled in by the caller. It has no placeholder drawable.
     */
    public ContentViewModel() {
        Type = ContentType.DEFAULT;
        DefaultResource = NO_DEFAULT_RESOURCE;
        DbId = -1;
        CategoryId = -1;
        ParentDbId = -1;
    }
    
    /**
     * A container of the active media server.
     */
    public ContentViewModel(Container container) {
        this();
        Type = ContentType.CONTAINER;
        fromDidlObject(container);
        if (StringUtils.isEmpty(ClassName)) {
            ClassName = CLASS_CONTAINER;
        }
        // Folder counts come from the server; an unknown count leaves the creator in place
        Integer childCount = container.getChildCount();
        if (childCount != null) {
            Subtitle = (childCount == 1) ? "1 item" : String.format(Locale.US, "%d items", childCount);
        }
        DefaultResource = defaultResourceFor(Type, ClassName, MimeType_2);
    }
    
    /**
     * An item of the active media server, with its first resource as the playable URI.
     */
    public ContentViewModel(Item item) {
        this();
        Type = ContentType.ITEM;
        fromDidlObject(item);
        if (StringUtils.isEmpty(ClassName)) {
            ClassName = CLASS_ITEM;
        }
        
        Res res = item.getFirstResource();
        if (res != null) {
            ResourceUri = res.getValue();
            if (res.getProtocolInfo() != null) {
                String format = res.getProtocolInfo().getContentFormat();
                if (!StringUtils.isEmpty(format) && !"*".equals(format)) {
                    MimeType_2 = format;
                }
            }
            if (res.getSize() != null) {
                Size = res.getSize();
            }
        }
        
        if (isAudioItemOrDerivative()) {
            MusicItem = new MusicItemInfo();
            MusicItem.AlbumName = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class);
            MusicItem.ArtistName = artistOf(item);
            MusicItem.Genre = item.getFirstPropertyValue(DIDLObject.Property.UPNP.GENRE.class);
            MusicItem.Date = item.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
            MusicItem.Duration = (res != null) ? res.getDuration() : null;
            if (!StringUtils.isEmpty(MusicItem.ArtistName)) {
                Subtitle = MusicItem.ArtistName;
            }
        }
        if (StringUtils.isEmpty(Subtitle)) {
            // Fall back to the date, e.g. "2015-06-30"
            Subtitle = item.getFirstPropertyValue(DIDLObject.Property.DC.DATE.class);
        }
        if (StringUtils.isEmpty(ArtworkUri) && isImageItemOrDerivative()) {
            // A photo is its own artwork
            ArtworkUri = ResourceUri;
        }
        DefaultResource = defaultResourceFor(Type, ClassName, MimeType_2);
    }
    
    /**
     * A row of the content table. The cursor must be on a row; columns it lacks stay unset.
     */
    public ContentViewModel(Cursor c) {
        this();
        DbId = getLong(c, ContentTable.C_ID, -1);
        Id = getString(c, ContentTable.C_CONTAINER_ID);
        Title = getString(c, ContentTable.C_TITLE);
        Subtitle = getString(c, ContentTable.C_SUBTITLE);
        ClassName = getString(c, ContentTable.C_CLASS_NAME);
        Type = ContentType.fromDefaultMessage(getString(c, ContentTable.C_TYPE));
        ServerName = getString(c, ContentTable.C_SVR_NAME);
        Path = getString(c, ContentTable.C_PATH);
        DeviceUdn = getString(c, ContentTable.C_DEVICE_UDN);
        MimeType_2 = getString(c, ContentTable.C_MIME_TYPE);
        ResourceUri = getString(c, ContentTable.C_RESOURCE_URI);
        ArtworkUri = getString(c, ContentTable.C_ARTWORK_URI);
        CategoryId = getLong(c, ContentTable.C_CATEGORY_ID, -1);
        // A row stored with an unknown type text is still usable when its class tells the type
        if (Type == ContentType.DEFAULT && !StringUtils.isEmpty(ClassName)) {
            if (ClassName.startsWith(CLASS_CONTAINER)) {
                Type = ContentType.CONTAINER;
            }
            else if (ClassName.startsWith(CLASS_ITEM)) {
                Type = ContentType.ITEM;
            }
        }
        DefaultResource = defaultResourceFor(Type, ClassName, MimeType_2);
    }
    
    private void fromDidlObject(DIDLObject obj) {
        Id = obj.getId();
        Path = obj.getParentID();
        Title = obj.getTitle();
        Subtitle = obj.getCreator();
        if (obj.getClazz() != null) {
            ClassName = obj.getClazz().getValue();
        }
        URI art = obj.getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM_ART_URI.class);
        if (art != null) {
            ArtworkUri = art.toString();
        }
        // Browse and search results come from the active media server
        DeviceViewModel dvm = SharedApiActivity.getActiveMediaServer();
        DeviceUdn = (dvm != null && dvm.getUdn() != null) ? dvm.getUdn() : "";
        ServerName = (dvm != null) ? dvm.getTitle() : null;
    }
    
    private static String artistOf(Item item) {
        PersonWithRole artist = item.getFirstPropertyValue(DIDLObject.Property.UPNP.ARTIST.class);
        if (artist != null && !StringUtils.isEmpty(artist.getName())) {
            return artist.getName();
        }
        return item.getCreator();
    }
    
    /**
     * The placeholder drawable for a kind of content.
     */
    private static int defaultResourceFor(ContentType type, String className, String mimeType) {
        if (type == null || type == ContentType.DEFAULT) {
            return NO_DEFAULT_RESOURCE;
        }
        if (type == ContentType.CONTAINER) {
            return R.drawable.ic_cvm_folder;
        }
        if (isClassOrMime(className, mimeType, CLASS_AUDIO_ITEM, "audio/")) {
            return R.drawable.ic_cvm_audio;
        }
        if (isClassOrMime(className, mimeType, CLASS_VIDEO_ITEM, "video/")) {
            return R.drawable.ic_cvm_video;
        }
        if (isClassOrMime(className, mimeType, CLASS_IMAGE_ITEM, "image/")) {
            return R.drawable.ic_cvm_image;
        }
        return R.drawable.ic_cvm_item;
    }
    
    /**
     * True for the class or a class derived from it. A plain item (or one with no class) is judged
     * by its mime type instead, e.g. "object.item" with "audio/mpeg" counts as audio.
     */
    private static boolean isClassOrMime(String className, String mimeType, String baseClass, String mimePrefix) {
        if (className != null && (className.equals(baseClass) || className.startsWith(baseClass + "."))) {
            return true;
        }
        if (StringUtils.isEmpty(className) || className.equals(CLASS_ITEM)) {
            return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith(mimePrefix);
        }
        return false;
    }
    
    private static String getString(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? null : c.getString(index);
    }
    
    private static long getLong(Cursor c, String column, long defaultValue) {
        int index = c.getColumnIndex(column);
        return (index < 0 || c.isNull(index)) ? defaultValue : c.getLong(index);
    }
    
    //<editor-fold desc="Type tests">
    public boolean isDefaultType() {
        return Type == null || Type == ContentType.DEFAULT;
    }
    
    public boolean isContainer() {
        return Type == ContentType.CONTAINER;
    }
    
    public boolean isItem() {
        return Type == ContentType.ITEM;
    }
    
    public boolean isPhotoAlbum() {
        return isContainer() && ClassName != null
                && (ClassName.equals(CLASS_PHOTO_ALBUM) || ClassName.startsWith(CLASS_PHOTO_ALBUM + "."));
    }
    
    public boolean isAudioItemOrDerivative() {
        return isItem() && isClassOrMime(ClassName, MimeType_2, CLASS_AUDIO_ITEM, "audio/");
    }
    
    public boolean isVideoItemOrDerivative() {
        return isItem() && isClassOrMime(ClassName, MimeType_2, CLASS_VIDEO_ITEM, "video/");
    }
    
    public boolean isImageItemOrDerivative() {
        return isItem() && isClassOrMime(ClassName, MimeType_2, CLASS_IMAGE_ITEM, "image/");
    }
    
    /**
     * Something to play, show or download: a non-blank resource URI.
     */
    public boolean isValid() {
        return !StringUtils.isBlank(ResourceUri);
    }
    //</editor-fold>
    
    //<editor-fold desc="Movies">
    /**
     * Has movie info from an online provider (not built from the server item alone).
     */
    public boolean isMovieInfoStyled() {
        return MovieInfo != null && MovieInfo.ProviderType != null
                && MovieInfo.ProviderType != MovieInfoProvider.MediaServer;
    }
    
    /**
     * An item, not a folder, shown with online movie info. A tap opens its info screen.
     */
    public boolean isMovieInfoStyleItem() {
        return isItem() && isMovieInfoStyled();
    }
    
    /**
     * Usable for movie info: it carries movie info and has a movie name to search for.
     */
    public boolean isMovieValid() {
        return MovieInfo != null && !StringUtils.isEmpty(movieName());
    }
    
    /**
     * Show the online poster instead of the server's artwork.
     */
    public boolean useMoviePoster() {
        return isMovieInfoStyled() && !StringUtils.isEmpty(MovieInfo.PosterPath);
    }
    
    /**
     * The title cleaned for a movie search: an item's file extension and Prefs' filter words
     * removed, dots and underscores as spaces. For example "The.Movie.2010.1080p.x264.mkv" gives
     * "The Movie 2010". Without a title the movie info name is used; empty when there is neither.
     */
    public String movieName() {
        String name = Title;
        if (StringUtils.isBlank(name) && MovieInfo != null) {
            name = MovieInfo.Name;
        }
        if (StringUtils.isBlank(name)) {
            return "";
        }
        name = name.trim();
        
        if (!isContainer()) {
            name = stripExtension(name);
        }
        
        String regex = Prefs.getMovieFilterRegex();
        if (!StringUtils.isEmpty(regex) && !Prefs.BAD_REGEX.equals(regex)) {
            try {
                // Whole words only, so "AAC" does not cut into "Isaac"
                name = name.replaceAll("(?i)(?<![\\p{L}\\p{N}])(?:" + regex + ")(?![\\p{L}\\p{N}])", " ");
            }
            catch (Exception ex) {
                _log.warn(String.format("Movie filter regex failed on %s: %s", name, ex.getMessage()));
            }
        }
        
        name = name.replace('.', ' ').replace('_', ' ');
        // Brackets emptied by the filter, e.g. "[ ]" or "( )"
        name = name.replaceAll("\\[\\s*\\]|\\(\\s*\\)|\\{\\s*\\}", " ");
        name = WHITESPACE.matcher(name).replaceAll(" ").trim();
        // Separators left dangling at the ends, e.g. "Movie -"
        name = name.replaceAll("^[\\s\\-+]+|[\\s\\-+]+$", "");
        return name;
    }
    
    /**
     * Removes a file extension: 1 to 5 letters or digits, at least one a letter, after the last
     * dot. "movie.mkv" gives "movie"; "Movie.2010" stays.
     */
    private static String stripExtension(String name) {
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot == name.length() - 1) {
            return name;
        }
        String ext = name.substring(dot + 1);
        if (ext.length() > 5 || !StringUtils.isAlphanumeric(ext) || StringUtils.isNumeric(ext)) {
            return name;
        }
        return name.substring(0, dot);
    }
    //</editor-fold>
    
    /**
     * A file name for a download: the title without characters file systems refuse, with the
     * resource's extension added when the title has none, e.g. "Track 1.mp3". Empty when there is
     * no usable name.
     */
    public String makeFileName() {
        String name = Title;
        if (StringUtils.isBlank(name)) {
            name = lastPathSegment(ResourceUri);
        }
        if (StringUtils.isBlank(name)) {
            return "";
        }
        name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (name.replace(".", "").trim().isEmpty()) {
            // "." and ".." are not names
            return "";
        }
        
        String ext = extensionOf(lastPathSegment(ResourceUri));
        if (StringUtils.isEmpty(ext) && !StringUtils.isEmpty(MimeType_2)) {
            String mime = MimeType_2;
            int semi = mime.indexOf(';');
            if (semi > 0) {
                mime = mime.substring(0, semi);
            }
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.trim().toLowerCase(Locale.US));
        }
        if (!StringUtils.isEmpty(ext) && !name.toLowerCase(Locale.US).endsWith("." + ext.toLowerCase(Locale.US))) {
            name = name + "." + ext;
        }
        return name;
    }
    
    private static String lastPathSegment(String uri) {
        if (StringUtils.isBlank(uri)) {
            return null;
        }
        try {
            return Uri.parse(uri).getLastPathSegment();
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    private static String extensionOf(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot == fileName.length() - 1) {
            return null;
        }
        String ext = fileName.substring(dot + 1);
        return (ext.length() <= 5 && StringUtils.isAlphanumeric(ext)) ? ext : null;
    }
    
    //<editor-fold desc="Now playing">
    public boolean isNowPlaying() {
        return _nowPlaying;
    }
    
    public void setNowPlaying(boolean nowPlaying) {
        _nowPlaying = nowPlaying;
    }
    //</editor-fold>
    
    /**
     * Rows of the content table are equal by their row id. Otherwise two entries are equal when
     * they have the same object id on the same server; an entry without an id equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentViewModel)) {
            return false;
        }
        ContentViewModel other = (ContentViewModel) o;
        if (DbId > 0 && other.DbId > 0) {
            return DbId == other.DbId;
        }
        if (Id == null || other.Id == null) {
            return false;
        }
        return Id.equals(other.Id)
                && StringUtils.defaultString(DeviceUdn).equals(StringUtils.defaultString(other.DeviceUdn));
    }
    
    @Override
    public int hashCode() {
        return (Id == null) ? 0 : Id.hashCode();
    }
    
    @Override
    public String toString() {
        return String.format("%s [%s] %s", Title, Id, Type);
    }
}
