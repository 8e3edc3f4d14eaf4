/*
 * Builds ContentViewModel from Cling DIDL objects and checks the type tests, subtitle, default
 * icon, artwork URI and file name it derives. item() wraps a generic Item with one HTTP-GET
 * resource of the given MIME type and URI, so the UPnP class and the MIME type can be varied
 * separately. The cases expect the UPnP class to decide the type when it names one, while a plain
 * object.item falls back to its resource's MIME type.
 */
package com.calvaria.android.mediahouselib.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.MimeTypeMap;

import com.calvaria.android.mediahouselib.R;

import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.teleal.cling.support.model.DIDLObject;
import org.teleal.cling.support.model.Protocol;
import org.teleal.cling.support.model.ProtocolInfo;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.MusicAlbum;
import org.teleal.cling.support.model.container.PhotoAlbum;
import org.teleal.cling.support.model.item.Item;
import org.teleal.cling.support.model.item.MusicTrack;

@RunWith(RobolectricTestRunner.class)
public class ContentViewModelTest {

    private static ContentViewModel item(String title, String upnpClass, String mime, String uri) {
        // Only the title, class and resource matter to the assertions; the ids and the null
        // creator do not.
        Item item = new Item("id", "0", title, null, new DIDLObject.Class(upnpClass));
        item.addResource(new Res(new ProtocolInfo(Protocol.HTTP_GET, "*", mime, "*"), 1L, uri));
        return new ContentViewModel(item);
    }

    @Test
    public void typeTestsFollowTheUpnpClassAndAPlainItemItsMimeType() {
        MusicTrack track = new MusicTrack("t", "0", "Song", null, "Album", "Artist",
                new Res(new ProtocolInfo("http-get:*:audio/mpeg:*"), 1L, "http://h/song.mp3"));
        ContentViewModel audio = new ContentViewModel(track);
        assertTrue(audio.isItem() && audio.isAudioItemOrDerivative() && !audio.isVideoItemOrDerivative());
        // For a music track the subtitle is expected to be the artist.
        assertEquals("Artist", audio.Subtitle);
        assertEquals(R.drawable.ic_cvm_audio, audio.DefaultResource);

        ContentViewModel movie = item("M", "object.item.videoItem.movie", "video/mp4", "http://h/m.mp4");
        assertTrue(movie.isVideoItemOrDerivative() && !movie.isAudioItemOrDerivative());
        assertEquals(R.drawable.ic_cvm_video, movie.DefaultResource);

        ContentViewModel photo = item("P", "object.item.imageItem.photo", "image/jpeg", "http://h/p.jpg");
        assertTrue(photo.isImageItemOrDerivative());
        // A photo's own resource URI is expected to serve as its artwork.
        assertEquals("http://h/p.jpg", photo.ArtworkUri);

        assertTrue(item("A", "object.item", "audio/mpeg", "http://h/a").isAudioItemOrDerivative());
        // The class names an audio subclass, so the video MIME type is expected not to make it a
        // video.
        assertFalse(item("V", "object.item.audioItemX", "video/mp4", "http://h/v").isVideoItemOrDerivative());
        ContentViewModel other = item("T", "object.item", "text/plain", "http://h/t.txt");
        assertFalse(other.isAudioItemOrDerivative() || other.isImageItemOrDerivative() || other.isContainer());
        assertEquals(R.drawable.ic_cvm_item, other.DefaultResource);

        ContentViewModel album = new ContentViewModel(new PhotoAlbum("pa", "0", "Trip", null, 1));
        assertTrue(album.isContainer() && album.isPhotoAlbum() && !album.isItem());
        // A container's subtitle is its child count, with "item" in the singular for 1.
        assertEquals("1 item", album.Subtitle);
        assertEquals(R.drawable.ic_cvm_folder, album.DefaultResource);
        MusicAlbum music = new MusicAlbum("ma", "0", "Hits", null, 3);
        music.setAlbumArtURIs(new URI[]{URI.create("http://h/cover.jpg")});
        // A music album's artwork is expected to come from its album-art URI.
        assertEquals("http://h/cover.jpg", new ContentViewModel(music).ArtworkUri);
        // A music album is a container but not a photo album.
        assertFalse(new ContentViewModel(music).isPhotoAlbum());
    }

    @Test
    public void fileNameDropsCharactersFileSystemsRefuseAndAddsTheResourceExtension() {
        // Robolectric's MimeTypeMap needs this mapping before an extension can be derived from
        // audio/mpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // Slash, colon and double quote each become an underscore while spaces stay: AC/DC: "Live"
        // gives AC_DC_ _Live_, then ".mp3".
        assertEquals("AC_DC_ _Live_.mp3",
                item("AC/DC: \"Live\"", "object.item", "audio/mpeg", "http://h/x/track.mp3").makeFileName());
        // A title already ending in the extension, in any case, gets no second one.
        assertEquals("Song.MP3", item("Song.MP3", "object.item", "audio/mpeg", "http://h/x/song.mp3").makeFileName());
        // The URI path has no extension, so ".mp3" is expected to come from the MIME type.
        assertEquals("Stream.mp3", item("Stream", "object.item", "audio/mpeg", "http://h/stream?id=4").makeFileName());
        // ".." is expected to give an empty name with no extension added.
        assertEquals("", item("..", "object.item", "audio/mpeg", "http://h/").makeFileName());
    }
}
