/*
 * Base activity that shows three optional footers on the screen: now playing, download progress
 * and movie info retrieval. It binds to a music service, a download service and a movie database
 * service, and it receives their callbacks. Each service reference stays null until
 * onServiceConnected assigns it. After that the matching footer refreshes and this activity
 * registers as the service's event listener. onResume repeats the refresh, so footers reflect
 * service state after returning to the screen. Subclasses use the protected helpers to play, queue
 * or download content. Each helper logs and returns without action while its service is unbound.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.IMusicService;
import com.calvaria.android.mediahouselib.IMusicServiceEvents;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.MediaState;
import com.calvaria.android.mediahouselib.MediaTrackInfo;
import com.calvaria.android.mediahouselib.MusicServiceImpl;
import com.calvaria.android.mediahouselib.MusicServiceRemoteImpl;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.MovieTable;
import com.calvaria.android.mediahouselib.downloader.DownloadAndroidService;
import com.calvaria.android.mediahouselib.downloader.DownloadStats;
import com.calvaria.android.mediahouselib.downloader.IDownloadService;
import com.calvaria.android.mediahouselib.downloader.IDownloadServiceEvents;
import com.calvaria.android.mediahouselib.moviedb.IMovieDbService;
import com.calvaria.android.mediahouselib.moviedb.IMovieDbServiceEvents;
import com.calvaria.android.mediahouselib.moviedb.MovieDbAndroidService;
import com.calvaria.android.mediahouselib.moviedb.RetrievalStats;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.List;

import org.apache.log4j.Logger;

public class BaseMusicFooterActivity extends NavigationDrawerActivity implements IMusicServiceEvents,
    IDownloadServiceEvents, IMovieDbServiceEvents, ServiceConnection
{
  //services available to subclasses
  
  protected IMusicService _musicService;
  /**
   * Like the music service above, these stay null until their binding connects, and all three are
   * set back to null together by serviceDisconnected.
   */
  protected IDownloadService _dnService;
  protected IMovieDbService _mdbService;
  
  private final Logger _log = Logger.getLogger(BaseMusicFooterActivity.class.getSimpleName());
  private TextView _title;
  private TextView _subtitle;
  private TextView _staticTitle;
  private ImageView _playImage;
  private RelativeLayout _footerLayout;
  
  /**
   * Download footer views. Any of them may be null when the inflated layout has no download
   * footer, so most uses check for null first.
   */
  private ProgressBar _dnProgressBar;
  private TextView _dnProgress;
  private TextView _dnSize;
  private TextView _dnStats;
  private TextView _dnActiveItem;
  private TableLayout _dnlayout;
  
  /**
   * Movie info footer views. As with the others, they may be null when the layout lacks this
   * footer.
   */
  private TableLayout _mdblayout;
  private TextView _mdbProgress;
  private TextView _mdbActiveItem;
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    _log.info("onCreate...");
    super.onCreate(savedInstanceState);
  }
  
  @Override
  protected void onMyCreate()
  {
    // The music binding depends on the active player. A player that is not local is bound through
    // MusicServiceRemoteImpl, and no player or a local one uses MusicServiceImpl. This activity is
    // the ServiceConnection for all three bindings, and onServiceConnected tells them apart by the
    // binder's type.
    super.onMyCreate();
    _log.info("Got onMyCreate");
    DeviceViewModel activePlayer = getActiveMediaPlayer();
    if (activePlayer != null && SharedApiActivity.isLocalPlayer(activePlayer) == false)
      bindService(new Intent(this, MusicServiceRemoteImpl.class), this, BIND_AUTO_CREATE);
    else
      bindService(new Intent(this, MusicServiceImpl.class), this, BIND_AUTO_CREATE);
    
    bindService(new Intent(this, DownloadAndroidService.class), this, BIND_AUTO_CREATE);
    bindService(new Intent(this, MovieDbAndroidService.class), this, BIND_AUTO_CREATE);
   
    // Controls are looked up after the binds are requested. Service connections arrive later on
    // the main thread, so the views are in place before any footer update uses them.
    initControls();
  }
  
  @Override
  protected void onResume()
  {
    _log.info("onResume, update footer...");
    super.onResume();
    // On the first resume the services are usually not connected yet, so each footer is hidden
    // here and shown later from onServiceConnected.
    updateFooter();
    updateDownloadFooter();
    updateMovieDbFooter();
  }
  
  @Override
  protected void onDestroy()
  {
    // The flag is read before super.onDestroy() runs, so the check below sees the value as it was
    // before the parent's teardown.
    boolean wasBound = _isBound;
    super.onDestroy();
    _log.info("onDestroy, cleanup base footer service bindings...");
    
    // unbindService is called only when the captured flag is false. Because every binding here
    // uses this same connection object, one call covers all of them.
    if (wasBound == false)
      unbindService(this);
    
    // Service references are cleared even though no disconnect callback will arrive after
    // unbinding.
    serviceDisconnected();
  }
  
  private void initControls()
  {
    //media play footer
    _footerLayout = (RelativeLayout) findViewById(R.id.footer_layout);
    // The same listener is put on the play image and on the whole footer, so tapping either opens
    // the now playing screen.
    _playImage = (ImageView) findViewById(R.id.footer_btn_playlist);
    setSupportProgressBarIndeterminateVisibility(false);
    _title = (TextView) findViewById(R.id.footer_title);
    _subtitle = (TextView) findViewById(R.id.footer_subtitle);
    _staticTitle = (TextView) findViewById(R.id.footer_statictitle);
    
    if (_playImage != null)
    {
      _playImage.setVisibility(View.VISIBLE);
      _playImage.setOnClickListener(npClickListener);
    }
    if(_footerLayout != null)
    {
      _footerLayout.setOnClickListener(npClickListener);
    }
    
    //download footer
    _dnlayout = (TableLayout) findViewById(R.id.dn_footer);
    _dnProgressBar = (ProgressBar) findViewById(R.id.dn_tr1c1);
    _dnProgress = (TextView) findViewById(R.id.dn_tr1c2);
    _dnSize = (TextView) findViewById(R.id.dn_tr1c3);
    _dnStats = (TextView) findViewById(R.id.dn_tr2c1);
    _dnActiveItem = (TextView) findViewById(R.id.dn_tr2c2);
    
    if(_dnlayout != null)
    {
      _dnlayout.setOnClickListener(dnClickListener);
    }
    
    //Movie Info OnScreen UX
    _mdblayout = (TableLayout) findViewById(R.id.movie_footer);
    _mdbProgress = (TextView) findViewById(R.id.mf_tr1c1);
    _mdbActiveItem = (TextView) findViewById(R.id.mf_tr1c2);
        
    if (_mdblayout != null)
    {
      _mdblayout.setOnClickListener(mdbClickListener);
    }
    
    // Replaces the inherited dialog click listeners so the download and movie info option dialogs
    // act on this activity's services.
    dialogOverrides();
  }
  
  protected void setIsDirty()
  {
    if(_musicService == null)
    {
      _log.error("setIsDirty: We are missing music service...");
      return;
    }
    _log.info("play list is dirty now...");
    // Only flags the playlist as dirty on the service. Nothing is refreshed here.
    _musicService.setIsDirty(true);
  }
  
  protected void addMedia(ContentViewModel cvm)
  {
    if(_musicService == null)
    {
      _log.error("addMedia: We are missing music service...");
      return;
    }
    
    _musicService.addToPlaylist(cvm);
    Context ctx = getApplicationContext();
    // The toast is shown once the playlist add call returns, and it uses the application context.
    UiUtil.showToast(ctx, R.string.msg_addto_playlist);
  }
  
  protected void downloadMedia(ContentViewModel cvm)
  {
    if(_dnService == null)
    {
      _log.error("downloadMedia: We are missing download service...");
      return;
    }
    
    _dnService.startDownload(cvm);
  }
  
  protected void downloadMedia(List<ContentViewModel> cvms)
  {
    if(_dnService == null)
    {
      _log.error("downloadMedia: We are missing download service...");
      return;
    }
    
    _dnService.startDownload(cvms);
  }
  
  protected void downloadMovieInfo(List<ContentViewModel> cvms)
  {
    if(_mdbService == null)
    {
      _log.error("downloadMovieInfo: We are missing Movie Db service...");
      return;
    }
    
    // The warning toast does not stop the request. Retrieval is still started even when the
    // service reports it is not initialised.
    if(_mdbService.isInit() == false){
      _log.warn("looks like tmdb is not available...");
      UiUtil.showToast(this, R.string.msg_no_tmdb);
    }
    
    _mdbService.beginMoviesInfoRetrieval(cvms);
  }
  
  protected void playMedia(ContentViewModel cvm, boolean addToQueue, boolean ignoreIsPlaying)
  {
    if(_musicService == null)
    {
      _log.error("playMedia: We are missing music service...");
      return;
    }
    
    _musicService.play(cvm, addToQueue, ignoreIsPlaying);
  }
  
  protected void playOrAddToMedia(List<ContentViewModel> playList, boolean clearCache, boolean override)
  {
    if(_musicService == null)
    {
      _log.error("playThisPlayList: We are missing music service...");
      return;
    }
    
    //here check the setting and call play or add 
    String userPref = Prefs.getBrowseTapBehavior();
    boolean tapBehaviorFlag = false;
    // The third playAll argument is true only for the play or add-and-play browse tap preferences.
    // Any other preference passes false. The clearCache argument goes through unchanged.
    if(userPref.equals(Prefs.VAL_PLAY) || userPref.equals(Prefs.VAL_ADDNPLAY))
    {
      tapBehaviorFlag = true;
    }
    
    _musicService.playAll(playList, clearCache, tapBehaviorFlag);
  }
  
/////////////////  UPDATE Footers ////////////////////

  private void updateFooter()
  {
    // The music service, once connected, gets initialised with the UPnP service and this activity
    // registers for its events. That happens on every resume and connect, not only the first time.
    if(_musicService == null)
      updateFooter(false);
    else
    {
      _musicService.initializePlayer(getUPnPService());
      _musicService.registerEventListener(this);
      
      ContentViewModel cvm = _musicService.getNowPlaying();
      MediaState ms = _musicService.getMediaState();
      
      if(cvm == null)
        updateFooter(false);
      else if (cvm.isImageItemOrDerivative())
      {
        // Image items are not shown in the music footer. Any image still marked as now playing is
        // stopped directly, because marking the list dirty at this point could remove entries.
        updateFooter(false);
        //this call is hit every time we come to native, so can have an image here, ignore and stop play :)
        _musicService.stop();//don't call setDirty, since we might be setting dirty here, causing things to get removed
      }
      else if (ms != null && ms.equals(MediaState.Stopped))
      {
        // A stopped state shows the static now playing label and play icon rather than the last
        // track's titles.
        setUiForStoppedPlay();
      }
      else
        setUiForPlay(cvm);
    }
  }
  
  private void updateDownloadFooter()
  {
    if(_dnService == null)
      updateDownloadFooter(false);
    else
    {
      _dnService.registerEventListener(this);
      // setUiForDownload reads stats from _dnService, so it is only reached here once that service
      // is known to be non-null.
      setUiForDownload();
    }
  }
  
  private void updateMovieDbFooter()
  {
    if(_mdbService == null)
      updateMovieDbFooter(false);
    else
    {
      _mdbService.registerEventListener(this);
      // Passing null makes the footer pull its state from the service's retrieval stats instead of
      // a specific item.
      setUiForMovieDbDownload(null);
    }
  }
  
  //////////////////UI updates/////////////////////////
  
  private void updateFooter(boolean toShow)
  {
    // The footer is looked up again on each call rather than read from the cached field, so it
    // works even if initControls found nothing earlier.
    RelativeLayout footer = (RelativeLayout) findViewById(R.id.footer_layout);
    if(footer != null)
    {
      // isShown() is false when the view or any ancestor is not visible. A true request only
      // changes visibility in that case. A false request always sets GONE, which collapses the
      // space.
      if(footer.isShown() == false && toShow == true)
      {
        _log.info("showing mediaplay footer...");
        footer.setVisibility(View.VISIBLE);
      }
      else if(toShow == false)
      {
        _log.info("hiding mediaplay footer...");
        footer.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateDownloadFooter(boolean toShow)
  {
    // Same show and hide rule as the now playing footer, applied to the download table.
    TableLayout footer = (TableLayout) findViewById(R.id.dn_footer);
    if(footer != null)
    {
      if(footer.isShown() == false && toShow == true)
      {
        _log.info("showing download footer...");
        footer.setVisibility(View.VISIBLE);
      }
      else if(toShow == false)
      {
        _log.info("hiding download footer...");
        footer.setVisibility(View.GONE);
      }
    }
  }
  
  private void updateMovieDbFooter(boolean toShow)
  {
    // Same show and hide rule, applied to the movie info table.
    TableLayout footer = (TableLayout) findViewById(R.id.movie_footer);
    if(footer != null)
    {
      if(footer.isShown() == false && toShow == true)
      {
        _log.info("showing moviedb footer...");
        footer.setVisibility(View.VISIBLE);
      }
      else if(toShow == false)
      {
        _log.info("hiding moviedb footer...");
        footer.setVisibility(View.GONE);
      }
    }
  }
  
  private void setUiForStoppedPlay()
  {
    // Only the play image and title are null-checked. The subtitle and static title are assumed to
    // have been found with them in the same footer layout.
    if(_playImage != null && _title != null)
    {
      _playImage.setVisibility(View.VISIBLE);
      _title.setVisibility(View.GONE);
      _subtitle.setVisibility(View.GONE);
      _staticTitle.setVisibility(View.VISIBLE);
      _playImage.setImageResource(R.drawable.ic_play);
      setSupportProgressBarIndeterminateVisibility(false);
      _staticTitle.setText(R.string.now_playing);
      updateFooter(true);
    }
  }
  
  private void setUiForPlay(ContentViewModel cvm)
  {
    if(_playImage != null && _title != null)
    {
      _playImage.setVisibility(View.VISIBLE);
      _title.setVisibility(View.VISIBLE);
      _subtitle.setVisibility(View.VISIBLE);
      // Play mode is the reverse of the stopped layout: the title and subtitle are shown and the
      // static label is hidden.
      _staticTitle.setVisibility(View.GONE);
      
      _title.setText(cvm.Title);
      _subtitle.setText(cvm.Subtitle);
      
      String iconUri = cvm.ArtworkUri;
      // Artwork is chosen in order: a non-blank ArtworkUri is loaded asynchronously, otherwise the
      // item's default resource is used if it has one. With neither, the image keeps whatever it
      // showed before.
      if(iconUri != null && !iconUri.trim().isEmpty())
      {
        MediaHubApplication.getImageLoaderInstance(this).displayImage(iconUri, _playImage);
      }
      else if (cvm.DefaultResource != ContentViewModel.NO_DEFAULT_RESOURCE)
        _playImage.setImageResource(cvm.DefaultResource);
      
      updateFooter(true);
      
      // The navigation drawer header gets the same title and artwork URI as the footer.
      updateNavHeader(cvm.Title, iconUri);
    }
  }
  
  private void setUiForDownload()
  {
    if(_dnSize != null && _dnStats != null)
    {
      DownloadStats dStats = _dnService.getDownloadStats();
      // The footer is shown only while at least one download is active. With Active at 0 it is
      // hidden, whatever other stats say.
      if(dStats.Active > 0)
      {
        if(_dnSize != null)
          _dnSize.setText(dStats.toSize());
        if(_dnStats != null)
          _dnStats.setText(dStats.toDisplayCount());
        
        _dnProgressBar.setProgress(dStats.Progress);
        // Progress is a whole percentage, so 42 displays as "42%".
        _dnProgress.setText(String.format("%d%%", dStats.Progress));
       
        if(_dnActiveItem != null)
        {
          // With no active item the label is blanked, so a previous file name does not linger.
          if(dStats.ActiveItem != null)
            _dnActiveItem.setText(dStats.ActiveItem.makeFileName());
          else
            _dnActiveItem.setText("");
        }
        
        updateDownloadFooter(true);
      }
      else
        updateDownloadFooter(false); 
    }
  }
  
  private void setUiForMovieDbDownload(ContentViewModel cvm)
  {
    if(_mdbProgress != null && _mdbActiveItem != null)
    {
      // When no item is given, the footer is driven by the service's retrieval stats and hidden
      // when nothing is being retrieved. For example, On 3 of OutOf 10 shows "3/10" next to the
      // active movie name.
      if(cvm == null && _mdbService != null)
      {
        RetrievalStats rs = _mdbService.getRetrievalStats();
        if(rs.ActiveRetrieval == null)
          updateMovieDbFooter(false);
        else
        {
          _mdbProgress.setText(String.format("%d/%d", rs.On, rs.OutOf));
          _mdbActiveItem.setText(rs.ActiveRetrieval.movieName());
          updateMovieDbFooter(true);
        }
      }
      else if(cvm != null)
      {
        // An item passed in from a start event only updates the name label. The count label keeps
        // its last value until a progress event arrives.
        _mdbActiveItem.setText(cvm.movieName());
        updateMovieDbFooter(true);
      }
      else
        updateMovieDbFooter(false);
    }
  }
  
////////////Click Listeners/////////////////////////////////////
  
  //now playing click
  private View.OnClickListener npClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // The now playing activity is started from the application context with default intent
      // flags.
      Intent intent = new Intent(getApplicationContext(), NowPlayingActivity.class);
      startActivity(intent);
    }
  };
  
  //download options dialog
  private View.OnClickListener dnClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // The dialog's items map to onDownloadOptionClickListener, set in dialogOverrides.
      showDialog(DIALOG_DOWNLOAD_OPTIONS);
    }
  };
  
  //movie info download options dialog
  private View.OnClickListener mdbClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      // The dialog's item choices are handled by onMovieInfoDownloadOptionClicked, set in
      // dialogOverrides.
      showDialog(DIALOG_MOVIEINFO_DOWNLOAD_OPTIONS);
    }
  };
  
/////////////Start Event Listeners///////////////////
  

  @Override
  public void onPreparePlay(ContentViewModel cvm)
  {
    // The play image becomes INVISIBLE rather than GONE, so the footer keeps its layout while
    // playback is being prepared. setUiForPlay shows it again on the play event.
    _log.info("onPreparePlay..." + cvm.Title);
    if (_playImage != null)
      _playImage.setVisibility(View.INVISIBLE);
    updateFooter(true);
  }
  
  //////////Audio event Listeners////////////
  
  @Override
  public void onMusicPlay(ContentViewModel cvm, MediaTrackInfo mtI)
  {
    _log.info("onPlay..." + cvm.Title);
    setUiForPlay(cvm);
  }

  @Override
  public void onChangeEventPlay()
  {
  }

  @Override
  public void onMusicDone()
  {
    _log.info("onDone...");
    // When playback finishes the whole music footer is hidden, not just switched to the stopped
    // layout.
    updateFooter(false);
  }
  
  @Override
  public void onMusicPause()
  {
  }
  
  @Override
  public void onMusicStop()
  {
    _log.info("onStop...");
    setUiForStoppedPlay();
  }

  @Override
  public void onEndOfList()
  {
  }
  
  @Override
  public void onBeginingOfList()
  {
  }

  @Override
  public void onPlaylistSave()
  {
    UiUtil.showToast(this, R.string.msg_nowplaying_saved);
  }
  
  @Override
  public void onFail(String msg)
  {
    // Service failure messages are shown to the user as toasts.
    UiUtil.showToast(this, msg);
  }

  @Override
  public void onSeekProgress(MediaTrackInfo mtI)
  {
  }

  @Override
  public void onActiveLoopOne()
  {
    UiUtil.showToast(this, R.string.msg_loop_one_active);
  }

  @Override
  public void onActiveLoopForward()
  {
    UiUtil.showToast(this, R.string.msg_loop_forward_to_first);
  }

  @Override
  public void onActiveLoopBackward()
  {
    UiUtil.showToast(this, R.string.msg_loop_back_to_last);
  }

  @Override
  public void onVolumeUpdate(int value, String reason)
  {
    // A value of -1 means the update carried no volume, so the reason text is logged instead.
    // Otherwise the value is logged, for example "Volume got updated to value: 35".
    String s = value == -1 ? reason : String.format("Volume got updated to value: %d", value);
    _log.info(s);
  }

  @Override
  public void onMuteResult(int result, String reason)
  {
  }
  
  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    if(className != null)
      _log.info("onServiceConnected..." + className.getShortClassName());
    else
      _log.info("onServiceConnected...");
    
    // Bindings are told apart by their binder's interface. A binder that matches none of the three
    // is passed to the parent activity's handler.
    if (service instanceof IMusicService)
    {
      _musicService = (IMusicService) service;
      // Each service footer refreshes as soon as its binding connects, which is also where this
      // activity registers for that service's events.
      updateFooter();
    }
    else if (service instanceof IDownloadService)
    {
      _dnService = (IDownloadService) service;
      updateDownloadFooter();
    }
    else if (service instanceof IMovieDbService)
    {
      _mdbService = (IMovieDbService) service;
      updateMovieDbFooter();
    }
    else
      super.onServiceConnected(className, service);
  }
  
  @Override
  public void onServiceDisconnected(ComponentName className)
  {
    _log.info("Multi service disconnects...");
    super.onServiceDisconnected(className);
    
    // All three references are cleared whichever service disconnected. The next successful
    // connection sets only that service's reference again.
    serviceDisconnected();
  }
  
  private void serviceDisconnected()
  {
    _log.info("CLEAN UP OTHER...");
    if (_musicService != null)
    {
      _musicService = null;
    }
    if (_dnService != null)
    {
      _dnService = null;
    }
    if (_mdbService != null)
    {
      _mdbService = null;
    }
  }
  
  
  /////Download event Listeners///////////////////////
  
  @Override
  public void onDownloadStart(ContentViewModel cvm)
  {
    _log.info("onDownloadStart..." + cvm.Title);
    // Download footer state is pulled from the service's stats rather than from the started item.
    setUiForDownload();
  }
  
  @Override
  public void onDownloadProgress(ContentViewModel cvm, long...progress)
  {
  }
  
  @Override
  public void onTotalDownloadProgress(long...progress)
  {
    if (_dnProgressBar != null && _dnProgress != null)
    {
      // Progress is expected to have a percentage first and a size second.
      if (progress.length < 1)
      {
        //should never hit this, safety catch here
        _log.warn("Safeguarding, somehow progress array length is < 1");
      }
      else
      {
        // A negative percentage means progress is unknown, so the bar resets to 0 and the label
        // shows "N/A".
        if (progress[0] < 0)
        {
          _dnProgressBar.setProgress(0);
          _dnProgress.setText("N/A");
        }
        else
        {
          //for valid downloads
          _dnProgressBar.setProgress(FormatUtil.safeLongToInt(progress[0]));//safe conversion
          _dnProgress.setText(String.format("%d%%", progress[0]));
        }
        
        // The second value is formatted for display as the size text.
        String sizeDisplay = FormatUtil.formatNumber(progress[1], true);
        _dnSize.setText(sizeDisplay);
      }
    }
  }
  
  @Override
  public void onDownloadFailure(ContentViewModel cvm, int reasonCode)
  {
    // A null item still produces a message, with "null" in place of its title or file name.
    String msg = String.format("Download Failed: %s; Reason %s", cvm == null ? null : cvm.Title, reasonCode);
    _log.warn(msg);
    String dnText = String.format("Failed: %s", cvm == null ? null : cvm.makeFileName());
    if(_dnActiveItem != null)
      _dnActiveItem.setText(dnText);
  }

  @Override
  public void onDownloadComplete(ContentViewModel cvm)
  {
  }
  
  @Override
  public void onDownloadCancelled(ContentViewModel cvm)
  {
    
  }
  
  @Override
  public void onDownloadAdd(ContentViewModel cvm)
  {
    // Adding to the queue refreshes the footer, so a newly queued download can make it appear.
    setUiForDownload();
  }

  @Override
  public void onDownloadDone()
  {
    _log.info("onDone...");
    updateDownloadFooter(false);
  }
  
  ///IMovieDbServiceEvents
  
  @Override
  public void onInfoRetrievalStart(ContentViewModel cvm)
  {
    _log.info("onInfoRetrievalStart..." + cvm.movieName());
    // The start event passes the item, so only the movie name label changes at this point.
    setUiForMovieDbDownload(cvm);
  }
  
  @Override
  public void onAddToRetrievalQueue(ContentViewModel cvm)
  {
  }
  
  @Override
  public void onTotalRetrievalProgress(long... progress)
  {
    // Fewer than two values cannot form the "current/total" count, so such an event changes
    // nothing.
    if(progress.length < 2)
    {
      //safety check
    }
    else if(_mdbProgress != null)
    {
      // For example, progress of 4 and 12 shows "4/12".
      _mdbProgress.setText(String.format("%d/%d", progress[0], progress[1]));
    }
  }
  
  @Override
  public void onInfoRetrievalFailure(ContentViewModel cvm, int reasonCode)
  {
    // As with download failures, a null item is shown as "null" in the log and the label.
    String msg = String.format("Info retrieval failed: %s; Reason %s", cvm == null ? null : cvm.movieName(), reasonCode);
    _log.warn(msg);
    String failText = String.format("Failed: %s", cvm == null ? null : cvm.movieName());
    if(_mdbActiveItem != null)
      _mdbActiveItem.setText(failText);
  }
  
  @Override
  public void onInfoRetrievalComplete(ContentViewModel cvm)
  {
    //cvm now has the movie info, save this to the db
    if(cvm.MovieInfo == null)
      _log.warn(String.format("Skipping saving movie (%s) in db", cvm.movieName()));
    else
      MovieTable.saveMovieinDb(cvm.MovieInfo, this);
  }
  
  @Override
  public void onInfoRetrievalCancelled(ContentViewModel cvm)
  {
    
  }
  
  @Override
  public void onInfoRetrievalsDone()
  {
    _log.info("onDone...");
    // Once all retrievals are done the movie info footer is hidden.
    updateMovieDbFooter(false);
  }
  
/////////Dialog listener overrides///////////////////////////////////////
  
  private void dialogOverrides()
  {
    // Item indexes follow the option order of the download options dialog: 0 cancels the active
    // download, 1 clears the queue, and 2 does both.
    onDownloadOptionClickListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int item)
      {
        _log.info(String.format("onDownloadOptionClickListener called with item: %d", item));
        switch(item)//order is important
        {
          case 0:
            //cancel active Download
            if(_dnService != null)
              _dnService.cancelActiveDownload();
            break;
          
          case 1:
            //remove all from queue, update downloads
            if(_dnService != null)
              _dnService.removeAllFromQueue();
            // After the queue is cleared the footer is refreshed so its counts and visibility
            // match what remains.
            setUiForDownload();
            break;
          
          case 2:
            //cancel active download and remove others
            if(_dnService != null)
              _dnService.cancelDownloads();
            break;
          default:
            break;
        }
      }
    };
    
    // The movie info dialog acts only on item 0, which cancels the current retrieval and
    // everything queued. Any other item does nothing.
    onMovieInfoDownloadOptionClicked = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int item)
      {
        _log.info(String.format("onMovieInfoDownloadOptionClicked called with item: %d", item));
        switch(item)//order is important
        {
          case 0:
            //clear out the download queue and cancel the current one
            if(_mdbService != null)
              _mdbService.cancelMovieInfoRetrievals();
            break;
          default:
            break;
        }
      }
    };
  }
}
