/*
 * Shows a shared photo list in a full-screen swipe pager and can run it as a timed slideshow,
 * either locally or by sending each photo to a remote player through a bound music service. The
 * photo list and remote-play flag come from SharedApiActivity, and the start page and mode come
 * from the launching intent's extras. Each page load, and each play or fail event from the music
 * service, calls goNext, which reposts a single delayed Runnable that moves the pager one page on.
 * The flags _inSlideshow and _doNotifyDataSetChangedOnce are shared by the menu handlers and the
 * adapter, which adds one extra page while a slideshow runs and refreshes itself once after the
 * mode changes.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvaria.android.mediahouselib.IMusicService;
import com.calvaria.android.mediahouselib.IMusicServiceEvents;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.MediaTrackInfo;
import com.calvaria.android.mediahouselib.MusicServiceRemoteImpl;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.utils.ImageUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.numberpicker.NumberPickerDialog;

import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Gallery for photos.
 * 
 * Slide-show features:
 * 
 * play, pause, time-per-slide
 * 
 * Lets user define transition time.
 * 
 * Music support
 * 
 */

public class ImagePagerActivity extends NavigationDrawerActivity implements IMusicServiceEvents,
        ServiceConnection, NumberPickerDialog.OnNumberSetListener {

    private ImageLoader _imgLoader;
    private DisplayImageOptions options;
    private ViewPager pager;

    /**
     * Raw pager index of the selected page. During a slideshow it can equal the list size because
     * of the extra page, so it is wrapped with refactorPosition before any list lookup.
     */
    private int _currentItem;
    private List<ContentViewModel> _photoList;
    private int _activePos;

    private boolean _inSlideshow;
    private Handler _handler;
    /**
     * Set when the slideshow starts or pauses, then consumed by the adapter's next getCount so the
     * page count gains or loses the extra page.
     */
    private boolean _doNotifyDataSetChangedOnce = false;

    protected IMusicService _musicService;
    /**
     * True when photos are shown on a remote renderer. In that case the slideshow is driven by
     * music service events instead of by local image loads.
     */
    private boolean _inRemotePlay;

    private final Logger _log = Logger.getLogger(ImagePagerActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate so it applies when the window is built.
        setTheme(R.style.AppTheme_NoActionBar_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
        super.onMyCreate();

        _imgLoader = MediaHubApplication.getImageLoaderInstance(this);

        // Both values fall back to 0 when the extra is missing or unparsable. A PhotoMode of 1
        // starts the slideshow at once.
        int nPos = getFromBundle("PhotoPosition", 0);
        int nMode = getFromBundle("PhotoMode", 0);

        _handler = new Handler();
        _photoList = SharedApiActivity.getPhotoList();
        _inSlideshow = (nMode == 1);
        initializeUi(nPos);

        // get remote music service
        _inRemotePlay = SharedApiActivity.inRemotePlay();
        // The music service reaches this activity through onServiceConnected, which stores it and
        // registers for its events.
        if (_inRemotePlay) {
            bindService(new Intent(this, MusicServiceRemoteImpl.class), this,
                    Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {

        // The bound flag is read before super.onDestroy runs, so the unbind check below sees its
        // value from before the superclass teardown.
        boolean temp = _isBound;
        super.onDestroy();
        _log.info("onDestroy...");

        if (_handler != null) {
            // Dropping the pending advance keeps _loadNext from touching the pager after the
            // activity is gone.
            _handler.removeCallbacks(_loadNext);
            _handler = null;
        }

        if (!temp) {

            if (_musicService != null) {
                unbindService(this);
            }
        }

    }

    /**
     * Tapping the photo brings the hidden action bar back so the menu can be reached, and stops
     * any running slideshow.
     */
    public void onImageClick(View view) {
        _log.info("Image was clicked.");
        getSupportActionBar().show();
        pauseSlideshow();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.imagepager_options_menu, menu);

        // Only one of play and pause is visible, chosen by the slideshow state when the menu is
        // built.
        if (_inSlideshow) {
            MenuItem item = menu.findItem(R.id.slideshow_play);
            if (item != null) {
                item.setVisible(false);
            }
        } else {
            MenuItem item = menu.findItem(R.id.slideshow_pause);
            if (item != null) {
                item.setVisible(false);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bRet = true;
        int itemId = item.getItemId();
        if (itemId == R.id.slideshow_pause) {
            _inSlideshow = false;
            UiUtil.showToast(this, R.string.msg_slideshow_pause);
            getSupportActionBar().hide();

        } else if (itemId == R.id.slideshow_play) {
            bRet = startSlideShow();

        } else if (itemId == R.id.transition_time) {

            int n = Prefs.getSlideshowTransitionTime();
            // The picker starts at the stored transition time. The chosen value comes back through
            // onNumberSet.
            NumberPickerDialog dialog = new NumberPickerDialog(this, 4, n);
            dialog.setTitle(getString(R.string.pt_ss_transition_time));
            dialog.setOnNumberSetListener(this);
            dialog.show();

        } else if (itemId == R.id.photo_settings) {
            Intent i = new Intent(getApplicationContext(), PrefsPhotoActivity.class);
            startActivity(i);

        } else {
            bRet = super.onOptionsItemSelected(item);
        }

        return bRet;
    }

    @Override
    public void onNumberSet(int number) {
        // goNext reads this preference each time it schedules, so the new delay applies from the
        // next scheduled advance. An advance already posted keeps its old delay.
        Prefs.setSlideshowTransitionTime(number);
    }

    private void initializeUi(int nPos) {

        // Add this view to the Activity
        getLayoutInflater().inflate(R.layout.image_pager_layout, mFrameLayout);

        // as we are running full screen, we need to make sure
        // we, at least, have the ACTION_BAR somewhere accessible
        makeABTransparent();
        // The layout runs full screen, so the action bar starts hidden and is shown again only
        // through onImageClick.
        getSupportActionBar().hide();

        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Pages whose URI is empty show the placeholder drawable. Disk caching is added only when
        // the photo-cache preference is on.
        builder.showImageForEmptyUri(R.drawable.ic_no_photo_available);
        builder.cacheInMemory(true);
        if (Prefs.cachePhotoView()) {
            builder.cacheOnDisk(true);
        }
        options = builder.build();

        pager = (ViewPager) findViewById(R.id.image_pager);
        pager.setAdapter(new ImagePagerAdapter(this));
        // The listener is attached only after the start page is set, so this first selection does
        // not reach onPageSelected. The adapter's firstPic flag covers the first remote play
        // instead.
        pager.setCurrentItem(nPos);

        PageListener pl = new PageListener();
        pager.setOnPageChangeListener(pl);
    }

    private class PageListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {

            _log.info("page selected " + position);
            _currentItem = position;

            // we need to take into consideration slide-show, the recycler,
            // etc...
            int nPos = refactorPosition(_currentItem);
            // Example: with 5 photos in a slideshow, the extra page index 5 wraps to 0, and the
            // title reads "1 of 5:" followed by the photo's title.
            ContentViewModel imgOnDisplay = _photoList.get(nPos);
            _log.info(String.format(java.util.Locale.ENGLISH,
                    "Photo %s on Position %d is being displayed", imgOnDisplay.ResourceUri, nPos));

            if (isUsableImageType(imgOnDisplay)) {

                if (_inRemotePlay) {
                    if (_musicService != null) {
                        // On a remote renderer each newly selected photo is sent for playback. The
                        // next advance then comes from onMusicPlay or onFail, not from the local
                        // image load.
                        _musicService.play(imgOnDisplay, false, true);
                    }
                }

                getSupportActionBar().setTitle(
                        String.format(java.util.Locale.ENGLISH, "%d of %d:%s", nPos + 1,
                                _photoList.size(), imgOnDisplay.Title));
            }
        }
    }

    private void updateUi() {
        _log.info("update ui...");

        // Called only from onServiceConnected, after _musicService has been assigned.
        if (_musicService != null) {
            // hand the UPnP service to the music service
            _musicService.initializePlayer(getUPnPService());
            _musicService.registerEventListener(this);
        }

    }

    private int getFromBundle(String key, int defaultVal) {

        int nVal = defaultVal;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            try {
                Object oPos = extras.get(key);
                if (oPos != null) {
                    // Going through toString lets the extra be stored as either an Integer or a
                    // numeric String. A parse failure is caught below and the default is returned.
                    nVal = Integer.parseInt(oPos.toString());
                } else {
                    _log.warn(String.format("No key {%s} in bundle, falling back to default value.", key));
                }
            } catch (Exception e) {
                _log.error(String.format("Failed to get key {%s} from bundle.", key), e);
            }
        } else {
            _log.warn("Bundle empty, falling back to default value.");
        }

        return nVal;
    }

    protected Runnable _loadNext = new Runnable() {

        @Override
        public void run() {

            // Example: with 5 photos and page 4 showing, 4 + 1 = 5 wraps to 0, so the pager jumps
            // back to the first photo.
            int nPos = refactorPosition(_currentItem + 1);

            // we need to take into consideration slide-show, the recycler,
            // etc...
            _log.info(String.format("Moving to position %d", nPos));
            pager.setCurrentItem(nPos);
        }

    };

    private void goNext() {

        _log.info("goNext()");

        // Removing the pending Runnable first keeps at most one advance queued, so each call
        // restarts the countdown. The preference is in seconds, so a value of 4 posts the advance
        // after 4000 ms.
        if (_inSlideshow && _handler != null && pager != null) {
            _handler.removeCallbacks(_loadNext);

            int tt = Prefs.getSlideshowTransitionTime();
            _handler.postDelayed(_loadNext, tt * 1000);
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        private boolean firstPic = true;

        ImagePagerAdapter(Context context) {
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public void finishUpdate(ViewGroup arg0) {

        }

        @Override
        public int getCount() {
            _log.info(String.format("GetCount called; _inSlideshow: %s; _doNotifyDataSetChangedOnce: %s", _inSlideshow, _doNotifyDataSetChangedOnce));
            int cnt = _photoList.size();

            // The flag is cleared before notifyDataSetChanged, so the getCount call that notify
            // makes does not trigger it again.
            if (_doNotifyDataSetChangedOnce) {
                _doNotifyDataSetChangedOnce = false;
                notifyDataSetChanged();
            }

            // one extra page lets the slideshow wrap around
            if (_inSlideshow) {
                // Example: 5 photos give 6 pages during a slideshow; refactorPosition maps the
                // sixth page (index 5) back to photo 0.
                cnt++;
            }

            _log.info("getCount returning : " + cnt);
            return cnt;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int nPos) {

            final FrameLayout imageLayout = (FrameLayout) inflater.inflate(
                    R.layout.image_pager_item, null);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            // The black or gray background is set here. The image-color preference instead
            // recolors the layout after the bitmap has loaded.
            if (Prefs.getPhotoViewBgcolor().equals(Prefs.VAL_BLACK)) {
                imageLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorBlack));
            } else {
                imageLayout.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGray));
            }

            if (_photoList != null && _photoList.size() > 0) {

                // The pager index is wrapped so the extra slideshow page displays the first photo.
                final int i = refactorPosition(nPos);
                final ContentViewModel imgToDownload = _photoList.get(i);
                _log.info(String.format(Locale.ENGLISH, "Photo %s on Position %d is being downloaded",
                        imgToDownload.ResourceUri, i));

                if (!isUsableImageType(imgToDownload)) {
                    _log.warn("Ignoring as not an image");
                    imageView.setImageResource(R.drawable.ic_no_photo_available);
                } else {
                    // we only do this for the first in the remote case
                    if (firstPic && _inRemotePlay && _musicService != null) {
                        _musicService.play(imgToDownload, false, true);
                        _log.info("IMAGE PLAY for first");
                        firstPic = false;
                    }

                    _imgLoader.displayImage(imgToDownload.ResourceUri, imageView, options,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {
                                    spinner.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {

                                    spinner.setVisibility(View.GONE);
                                    imageView.setImageResource(R.drawable.ic_no_photo_available);

                                    // do this only when playing on local screen
                                    if (!_inRemotePlay) {
                                        // A failed load still calls goNext, so a broken photo does
                                        // not stop a local slideshow.
                                        goNext();
                                    }
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {
                                    spinner.setVisibility(View.GONE);

                                    if (Prefs.getPhotoViewBgcolor().equals(Prefs.VAL_IMAGE_COLOR)) {
                                        // Colors are taken from the drawable now held by the view
                                        // and applied to the page's layout.
                                        Bitmap bMap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                        ImageUtil.extractImageColorsToLayout(imageLayout, null, bMap);
                                    }

                                    // do this only when playing on local screen
                                    if (!_inRemotePlay) {
                                        // Any page that finishes loading, including a neighbor
                                        // built off screen, restarts the slideshow countdown
                                        // through goNext.
                                        goNext();
                                    }
                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {
                                    spinner.setVisibility(View.GONE);
                                }
                            });
                }
            } else {

                _log.error("Looks like photo list was not populated before calling.");
                imageView.setImageResource(R.drawable.ic_no_photo_available);
            }

            // The layout itself is the page key, which is why isViewFromObject compares the view
            // with this object.
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {

        }

        @Override
        public Parcelable saveState() {
            // No adapter state is saved, so restoreState has nothing to read back.
            return null;
        }

        @Override
        public void startUpdate(ViewGroup arg0) {

        }
    }

    protected boolean isUsableImageType(ContentViewModel cvm) {
        if (null != cvm && cvm.isValid()) {
            // Any valid item passes when the photo-check preference is off. When it is on, only
            // image items or their derivatives pass.
            return !Prefs.doPhotoCheck()
                    ? true
                    : cvm.isImageItemOrDerivative();
        }
        return false;
    }

    private int refactorPosition(int nPos) {

        // we need to take into consideration slide-show, the recycler,
        // etc...
        List<ContentViewModel> _cvms = SharedApiActivity.getPhotoList();
        // Wraps both ends of the list: -1 becomes the last index, and any index at or past the
        // size becomes 0.
        if (nPos < 0) {
            nPos = _cvms.size() - 1;
        } else if (nPos >= _cvms.size()) {
            nPos = 0;
        }

        return nPos;
    }

    private void pauseSlideshow() {

        if (_inSlideshow) {
            if (_handler != null) {
                _handler.removeCallbacks(_loadNext);
            }

            _inSlideshow = false;
            // Setting this flag makes the adapter drop the extra wrap-around page on its next
            // count.
            _doNotifyDataSetChangedOnce = true;
            UiUtil.showToast(this, R.string.msg_slideshow_pause);
        }
    }

    private boolean startSlideShow() {

        // The flag is set before goNext, because goNext schedules nothing unless _inSlideshow is
        // already true. Returning true marks the menu item as handled.
        _inSlideshow = true;
        _doNotifyDataSetChangedOnce = true;
        UiUtil.showToast(this, R.string.msg_slideshow_play);
        getSupportActionBar().hide();
        goNext();

        return true;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

        // Service binder should be the one we expect, but let's make sure
        if (service instanceof IUpnpService) {
            // The activity is the ServiceConnection for both its own music binding and the
            // superclass's UPnP binding, so callbacks are routed by binder type.
            super.onServiceConnected(className, service);

        } else if (service instanceof IMusicService) {

            _musicService = (IMusicService) service;
            // The reference is stored first because updateUi skips its work when _musicService is
            // null.
            updateUi();

        } else {
            _log.error("onServiceConnected unidentified service..." + className.getShortClassName());
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg) {
        _log.info("Stopping music service...");

        if (_musicService != null) {
            // Once cleared, play calls in the page listener and in the adapter are skipped.
            _musicService = null;
        }
    }

    /*
     * Implements the IMusicServiceEvents interface events
     */
    @Override
    public void onPreparePlay(ContentViewModel cvm) {
    }

    @Override
    public void onMusicPlay(ContentViewModel cvm, MediaTrackInfo mtI) {
        // In remote play, each photo that starts on the renderer schedules the next advance.
        goNext();
    }

    /**
     * This and the other empty callbacks below are playback events that need no action in the
     * photo viewer.
     */
    @Override
    public void onChangeEventPlay() {
    }

    @Override
    public void onMusicPause() {
    }

    @Override
    public void onMusicStop() {
    }

    @Override
    public void onMusicDone() {
    }

    @Override
    public void onEndOfList() {
    }

    @Override
    public void onBeginingOfList() {
    }

    @Override
    public void onPlaylistSave() {
    }

    @Override
    public void onFail(String format) {
        // The toast is routed through the handler because this event can arrive off the UI thread.
        // The slideshow then still moves on.
        UiUtil.showToastFromBackground(_handler, this, format);
        goNext();
    }

    @Override
    public void onSeekProgress(MediaTrackInfo mtI) {
    }

    @Override
    public void onActiveLoopOne() {
    }

    @Override
    public void onActiveLoopForward() {
    }

    @Override
    public void onActiveLoopBackward() {
    }

    @Override
    public void onVolumeUpdate(int volume, String reason) {
    }

    @Override
    public void onMuteResult(int result, String reason) {
    }
}
