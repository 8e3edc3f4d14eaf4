/*
 * Browses a media server's containers into a list and turns taps and context-menu choices into
 * playback, viewing, downloads, slideshows and movie-info lookups. Bulk actions set one of the
 * prepare flags, which also empties _itemList, and then start BrowseContentAsync. Its callbacks
 * (onAddContent, onDone, onPostReceive) either filter each received entry into _itemList by the
 * active flag or add it to the list adapter. completeDone or onPostReceive then dispatches on the
 * same flag, and the chosen handler clears the flag. Movie sources are kept as rows in
 * ContentTable under the movie-source category, with their movies in MovieTable keyed by that
 * row's id.
 */
package com.calvaria.android.mediahouselib.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.calvaria.android.mediahouselib.ContentListAdapter;
import com.calvaria.android.mediahouselib.ContentType;
import com.calvaria.android.mediahouselib.MovieInfoProvider;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.browse.BrowseContentAsync;
import com.calvaria.android.mediahouselib.browse.BrowseStyle;
import com.calvaria.android.mediahouselib.browse.IBrowseContent;
import com.calvaria.android.mediahouselib.clingoverrides.IUpnpService;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.db.ContentTable;
import com.calvaria.android.mediahouselib.db.MovieTable;
import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;
import com.calvaria.android.mediahouselib.utils.FileUtils;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;
import com.calvaria.android.mediahouselib.viewmodel.MovieViewModel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ContentActivity extends BaseMusicFooterActivity implements IBrowseContent, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Sentinel position. dealWithItems treats a movie-info-styled item passed with this position
	 * as a playable item instead of opening its info screen.
	 */
	protected static final int MOVIEINFO_POSITION = -17;
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Permission set requested before a download when write access to external storage has not
	 * been granted yet.
	 */
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	/**
	 * Created in onCreate and set to null in onDestroy. Every browse callback checks it for null,
	 * so results that arrive after the activity is destroyed are dropped.
	 */
	protected Handler _handler;
	protected int _contentSize;
	protected String _containerId;
	protected ProgressDialog _loadingDialog;
	protected ContentListAdapter _contentListAdapter;
	protected ContentViewModel _sharedCvm;
	protected boolean _inPhotoAlbum;
	protected boolean _doServerCheck;

	protected ContentViewModel _movieSourceCvm = null;
	/**
	 * Collects browse results while a prepare flag is set. Setting any flag to true clears it, so
	 * only one bulk operation's items are held at a time.
	 */
	private List<ContentViewModel> _itemList;
	private boolean _prepareAlbumTracks;
	private boolean _prepareVideoTracks;
	private boolean _prepareDownloadItems;
	private boolean _prepareImageItems;
	private boolean _prepareMovieInfo;
	private final Logger _log = Logger.getLogger(ContentActivity.class.getSimpleName());
	/**
	 * Adapter position of the last context-menu selection, kept so onRequestPermissionsResult can
	 * find the item again after the permission dialog returns.
	 */
	private int _adapterPosition;
	/**
	 * Dismisses the loading dialog only if it is still showing. It can therefore be posted by
	 * every callback and by the one-minute timeout without failing on a second run.
	 */
	protected Runnable _dismissDialog = new Runnable() {
		public void run () {
			if (_loadingDialog != null && _loadingDialog.isShowing()) {
				_loadingDialog.dismiss();
			}
		}
	};
	protected AdapterView.OnItemClickListener onContentListViewClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
			_log.info(String.format("Content list postion %d was clicked.", position));
			if (_contentListAdapter != null) {
				ContentViewModel cvm = _contentListAdapter.getItem(position);
				onMediaTap(position, cvm);
			}
		}
	};

	/**
	 * Resets all prepare flags and gives the activity a fresh item list and handler before any
	 * browse can start.
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_log.info("onCreate...");
		_handler = new Handler();
		_doServerCheck = false;
		_itemList = new ArrayList<>();
		_prepareAlbumTracks = false;
		_prepareVideoTracks = false;
		_prepareDownloadItems = false;
		_prepareImageItems = false;
		_prepareMovieInfo = false;
	}

	/**
	 * Removes the pending timeout dismissal and clears the handler first. Browse callbacks that
	 * fire afterwards then do nothing instead of touching the released adapter.
	 */
	@Override
	protected void onDestroy () {
		super.onDestroy();
		_log.info("onDestroy...");
		if (_handler != null) {
			_handler.removeCallbacks(_dismissDialog);
			_handler = null;
		}
		if (_itemList != null && _itemList.size() > 0) {
			_itemList.clear();
			_itemList = null;
		}
		if (_contentListAdapter != null) {
			_contentListAdapter.ClearAdapter(false);
			_contentListAdapter = null;
		}
		if (_loadingDialog != null && _loadingDialog.isShowing()) {
			_log.error("cleaned up loading dialog");
			_loadingDialog.dismiss();
		}
	}

	/**
	 * Builds the long-press menu for one list entry. Default-type placeholder entries get no menu.
	 * The later checks only make items visible and never hide any, so several rules can add to the
	 * same menu.
	 */
	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			ContentViewModel cvm = _contentListAdapter.getItem(info.position);
			if (!cvm.isDefaultType()) {
				// Movie-info-styled entries take the movie's name as the header, and all other
				// entries take their title.
				if (cvm.isMovieInfoStyled()) {
					menu.setHeaderTitle(cvm.MovieInfo.Name);
				} else {
					menu.setHeaderTitle(cvm.Title);
				}
				MenuInflater inflater = getMenuInflater();
				if (cvm.isMovieInfoStyled()) {
					inflater.inflate(R.menu.movie_context_menu, menu);
				}
				inflater.inflate(R.menu.basecontent_context_menu, menu);
				// Recursive video play and random video play are offered only for containers, and
				// only when the active player is remote.
				if (cvm.isContainer() && isActivePlayerRemote()) {
					MenuItem item = menu.findItem(R.id.menu_searchvideo_play);
					if (item != null) {
						item.setVisible(true);
					}
					item = menu.findItem(R.id.menu_randomvideo_play);
					if (item != null) {
						item.setVisible(true);
					}
				}
				// Audio search, random audio and slideshow are offered for plain containers unless
				// this is the movie content screen. In a movie-source view they are offered only
				// when the smart movie menu preference is off.
				if (!inMovieContentActivity()) {
					if ((inMovieSourceView() && !Prefs.smartMovieMenuEnabled()) ||
					    !inMovieSourceView()) {
						if (cvm.isContainer() && !cvm.isMovieInfoStyled()) {
							enableNonMovieContainerMenu(menu);
						}
					}
				}
				// Play, add-and-play and add are offered for audio items, and for video items only
				// when the player is remote. dealWithItems applies the same test on a tap.
				if (cvm.isAudioItemOrDerivative() ||
				    (cvm.isVideoItemOrDerivative() && isActivePlayerRemote())) {
					MenuItem item = menu.findItem(R.id.menu_play);
					if (item != null) {
						item.setVisible(true);
					}
					item = menu.findItem(R.id.menu_add_and_play);
					if (item != null) {
						item.setVisible(true);
					}
					item = menu.findItem(R.id.menu_just_add);
					if (item != null) {
						item.setVisible(true);
					}
				}
				if (inMovieSourceView()) {
					if (!cvm.isMovieInfoStyled()) {
						MenuItem item = menu.findItem(R.id.menu_movie_get_info);
						if (item != null) {
							item.setVisible(true);
						}
					}
				}
				// Queries the database on the UI thread to decide whether to show "remove movie
				// source" or "add as movie source" for this container.
				if (cvm.isContainer() && !cvm.isMovieInfoStyled()) {
					MenuItem item;
					if (checkCvmForMovieSource(cvm.Id)) {
						item = menu.findItem(R.id.menu_remove_moviesource);
					} else {
						item = menu.findItem(R.id.menu_moviesource);
					}
					if (item != null) {
						item.setVisible(true);
					}
				}
			}
		} catch (Exception e) {
			_log.error(String.format("Failed onCreateContextMenu: %s",e.getMessage()), e);
		}
	}

	private void enableNonMovieContainerMenu (ContextMenu menu) {
		MenuItem item = menu.findItem(R.id.menu_searchaudio_play);
		if (item != null) {
			item.setVisible(true);
		}
		item = menu.findItem(R.id.menu_randomaudio_play);
		if (item != null) {
			item.setVisible(true);
		}
		item = menu.findItem(R.id.menu_slideshow);
		if (item != null) {
			item.setVisible(true);
		}
	}

	protected boolean inMovieContentActivity () {
		return false;
	}

	protected boolean inMovieSourceView () {
		return (_movieSourceCvm != null);
	}

	/**
	 * Handles a context-menu choice for the entry at the stored adapter position. Helper results
	 * are returned directly. Inline branches return true, except the first branch, which returns
	 * false when the server check fails.
	 */
	@Override
	public boolean onContextItemSelected (final MenuItem item) {
		boolean result = false;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		_adapterPosition = info.position;
		ContentViewModel cvm = _contentListAdapter.getItem(_adapterPosition);
		int itemId = item.getItemId();

		// Plays every audio track under the container in order. The flag is set before browsing so
		// the callbacks gather tracks into _itemList instead of the adapter.
		if (itemId == R.id.menu_searchaudio_play) {
			setPrepareAlbumTracks(true);
			if (_doServerCheck && !checkServerAvailability(cvm)) {
				return result;
			}
			callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.AUDIO, BrowseStyle.RECURSIVE, BrowseStyle.ORDERED));
		} else if (itemId == R.id.menu_randomaudio_play) {
			return onRandomPlayClicked(cvm);
		} else if (itemId == R.id.menu_searchvideo_play) {
			return onSearchVideoAndPlayClicked(cvm);
		} else if (itemId == R.id.menu_randomvideo_play) {
			return onRandomVideoPlayClicked(cvm);
		} else if (itemId == R.id.menu_slideshow) {
			return onSlideshowClicked(cvm);
		} else if (itemId == R.id.menu_play) {
			playMedia(cvm, false, true);
		} else if (itemId == R.id.menu_add_and_play) {
			// Adding audio to the queue marks the playlist as changed. Video does not.
			if (cvm.isAudioItemOrDerivative()) {
				setIsDirty();
			}
			playMedia(cvm, true, true);
		} else if (itemId == R.id.menu_just_add) {
			if (cvm.isAudioItemOrDerivative()) {
				setIsDirty();
			}
			addMedia(cvm);
		} else if (itemId == R.id.menu_download) {
			return onDownloadClicked(cvm);
		} else if (itemId == R.id.menu_moviesource) {
		      return addAsMovieSource(cvm);
		} else if (itemId == R.id.menu_remove_moviesource) {
		      return removeFromMovieSources(cvm);
		} else if (itemId == R.id.menu_movie_info) {
			return onMovieInfoClicked(cvm);
		} else if (itemId == R.id.menu_movie_rescan) {
			// Rescan and poster search share startMovieSearchActivityForResults. The search style
			// set on the item here becomes the request code, which onActivityResult checks.
			cvm.MovieSearchStyle = MovieSearchStyle.MOVIES;
			return startMovieSearchActivityForResults(cvm);
		} else if (itemId == R.id.menu_movie_get_info) {
			cvm.MovieSearchStyle = MovieSearchStyle.MOVIES;
			return checkBeforeStartGetInfo(cvm);
		} else if (itemId == R.id.menu_movie_clear_info) {
			return onMovieClearInfoClicked(cvm);
		} else if (itemId == R.id.menu_movie_posters) {
			cvm.MovieSearchStyle = MovieSearchStyle.POSTERS;
			return startMovieSearchActivityForResults(cvm);
		} else {
			_log.info("menu not found");
			return result;
		}

		return true;
	}

	/**
	 * Handles the return from MovieInfoActivity or MovieSearchActivity. Both are started with a
	 * MovieSearchStyle position as the request code, and the updated item is read back from
	 * SharedApiActivity instead of from the Intent.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK)
			_log.error("onActivityResult received bad results");
		else { // RESULT_OK == -1
			if (requestCode == MovieSearchStyle.MOVIES.getPos() ||
			    requestCode == MovieSearchStyle.POSTERS.getPos()) {
				ContentViewModel scannedItem = SharedApiActivity.getMovieScanItem();
				updateMovieOnUi(scannedItem);
			}
		}
	}

	/**
	 * Handles a tap on a list entry. A null entry shows an error toast, a placeholder does
	 * nothing, an item is handled by dealWithItems, and any other entry opens
	 * BrowseContentActivity on that container, marked as a photo album when it is one.
	 */
	protected void onMediaTap (int position, ContentViewModel cvm) {
		try {
			if (cvm == null) {
				_log.error("funky conversion");
				UiUtil.showToast(getApplicationContext(), R.string.msg_issue_item);
			} else if (cvm.isDefaultType()) {
				_log.info("clicked on dummy cvm, no action");
			} else if (cvm.isItem()) {
				dealWithItems(cvm, position);
			} else {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BrowseContentActivity.class);
				if(cvm.isPhotoAlbum()){
					intent.putExtra("PhotoAlbum", "1");
				}
				intent.putExtra(SharedApiActivity.CONTAINER_ID, cvm.Id);
				startActivity(intent);
		    }
		} catch (Exception e) {
			_log.error(String.format("Failed onMediaTap: %s",e.getMessage()), e);
	    }
	}

	/**
	 * Acts on a tapped item. Movie-info items open their info screen unless passed with
	 * MOVIEINFO_POSITION. Playable items follow the tap preference, images open the pager, and
	 * everything else goes to an external viewer chosen by MIME type.
	 */
	private void dealWithItems (ContentViewModel cvm, int position) {
		if (cvm.isMovieInfoStyleItem() && position != MOVIEINFO_POSITION) {
			onMovieInfoClicked(cvm);
			return;
		}

		if (_doServerCheck && !checkServerAvailability(cvm)) {
			return;
		}
		if (cvm.isAudioItemOrDerivative() ||
		    (cvm.isVideoItemOrDerivative() && isActivePlayerRemote())) {
			String userPref = Prefs.getBrowseTapBehavior();

			// VAL_PLAY and VAL_ADDNPLAY match the Play and Add-and-play menu entries. Any other
			// preference value calls playMedia with (true, false).
			if (userPref.equals(Prefs.VAL_PLAY)) {
				playMedia(cvm, false, true);
			} else if (userPref.equals(Prefs.VAL_ADDNPLAY)) {
				if (cvm.isAudioItemOrDerivative()) {
					setIsDirty();
				}
				playMedia(cvm, true, true);
			} else {
				playMedia(cvm, true, false);
			}
		} else if (cvm.isImageItemOrDerivative()) {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ImagePagerActivity.class);
			// The photo list is built from the adapter's valid entries (folders are left out), so
			// the tapped photo's index is looked up in that list.
			SharedApiActivity.createPhotoList(_contentListAdapter);
			// Looks up the tapped photo's index in the list just built, so the pager opens on that
			// photo.
			int pos = SharedApiActivity.getPhotoList().indexOf(cvm);
			intent.putExtra("PhotoPosition", pos);
			startActivity(intent);
		} else {
			// An invalid item cannot be handed to another app, so the unsupported-type dialog is
			// shown with "unknown" as the type.
			if (!cvm.isValid()) {
				_log.warn("Bail out from deal with items");
				_mimeType = "unknown";
				showDialog(DIALOG_NO_MIMETYPE_SUPPORT);
				return;
			}

			try {
				String url = cvm.ResourceUri;
				Uri data = Uri.parse(url);
				_log.debug(String.format("url to play %s", url));
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				if (!StringUtils.isEmpty(cvm.MimeType_2)) {
					_log.debug(String.format("mime type to play %s", cvm.MimeType_2));
					if (cvm.MimeType_2.startsWith("image")) {
						intent.setData(data);
					} else if (cvm.MimeType_2.startsWith("video")) {
						intent.setDataAndType(data, "video/*");
					} else {
						intent.setDataAndType(data, "audio/*");
					}
				} else {
					_log.debug("mime type empty going video route");
					intent.setDataAndType(data, "video/*");
				}
				// Starts the viewer only when some app can handle the Intent. Otherwise it records
				// the type for the no-support dialog.
				if (isSafeToCall(intent)) {
					if (Prefs.chooseVideoPlayApp()) {
						String title = getResources().getString(R.string.dlg_appchoose);
						Intent chooser = Intent.createChooser(intent, title);
						startActivity(chooser);
					} else {
						startActivity(intent);
					}
				} else {
					_log.warn("No activity to play this type. Media Type " + cvm.MimeType_2);
					_mimeType = cvm.MimeType_2;
					_mimeTypeIsVideo = cvm.MimeType_2.startsWith("video");
					showDialog(DIALOG_NO_MIMETYPE_SUPPORT);
				}
			} catch (Exception e) {
				_log.error(String.format("Failed onItemClickListener: %s",e.getMessage()), e);
			}
		}
	}

	/**
	 * Returns true when the active server is the item's device, or when a server matching the
	 * item's UDN can be found and made active. An item with a null UDN counts as a match whenever
	 * any server is active. A missing UPnP service and a missing server each show their own toast.
	 */
	private boolean checkServerAvailability (ContentViewModel cvm) {
		boolean retVal;
		IUpnpService upnpService = getUPnPService();
		if (upnpService == null) {
			UiUtil.showToast(getApplicationContext(), R.string.msg_no_service);
			retVal = false;
		} else {
			DeviceViewModel dvm = getActiveMediaServer();
			if (dvm == null || (cvm.DeviceUdn != null && !cvm.DeviceUdn.equals(dvm.getUdn()))) { // No matching active device
				DeviceViewModel newDvm = findMatchAndSetAsActive(cvm.DeviceUdn);
				if (newDvm == null) { // No match found!
					retVal = false;
				} else {
					retVal = true;
				}
			} else {
				retVal = true;
			}
			if (!retVal) {
				UiUtil.showToast(getApplicationContext(), R.string.msg_server_notonline);
			}
		}
		return retVal;
	}

	/**
	 * Asks the package manager whether any default-category activity can resolve the Intent, so
	 * startActivity is not called with nothing to receive it.
	 */
	private boolean isSafeToCall (Intent intent) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return (list.size() > 0);
	}

	/**
	 * Shows a cancelable loading dialog and schedules a fallback dismissal after 1000*60 ms (one
	 * minute). It then starts the browse with this activity as its callback. If the browse cannot
	 * start, the user is sent to device search and this activity finishes.
	 */
	protected void callBrowseAsync (String containerId, int startPos, EnumSet style) {
		_loadingDialog = ProgressDialog.show(this, "", getString(R.string.msg_loading), true);
		_loadingDialog.setCancelable(true);
		_handler.postDelayed(_dismissDialog, 1000*60); // Dismiss the dialog after a minute if necessary
		BrowseContentAsync browseAsync = new BrowseContentAsync(this, this, style);
		boolean invoked = browseAsync.invoke(containerId, startPos, getUPnPService());
		if (!invoked) {
			_log.warn("Stale server or device, going back to search device");
			SharedApiActivity.goDevice(this, false);
			this.finish();
		}
	}

	/**
	 * Pro-only. Without the pro package a toast is shown and true is still returned, so the menu
	 * choice counts as handled. With it, audio is gathered recursively from the container in
	 * shuffled order.
	 */
	private boolean onRandomPlayClicked (ContentViewModel cvm) {
		boolean result = true;
		if (!SharedApiActivity.hasProPackage(this)) {
			UiUtil.showToast(this, R.string.msg_pro_only_feature);
		} else {
			setPrepareAlbumTracks(true);
			if (_doServerCheck && !checkServerAvailability(cvm)) {
				result = false;
			} else {
				callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.AUDIO, BrowseStyle.RECURSIVE, BrowseStyle.SHUFFLE));
			}
		}
		return result;
	}

	/**
	 * Pro-only. Gathers video items recursively in order for playback through the video-tracks
	 * path.
	 */
	private boolean onSearchVideoAndPlayClicked (ContentViewModel cvm) {
		boolean result = true;
		if (!SharedApiActivity.hasProPackage(this)) {
			UiUtil.showToast(this, R.string.msg_pro_only_feature);
		} else {
			setPrepareVideoTracks(true);
			if (_doServerCheck && !checkServerAvailability(cvm)) {
				result = false;
			} else {
				callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.MOVIE, BrowseStyle.RECURSIVE, BrowseStyle.ORDERED));
			}
		}
		return result;
	}

	private boolean onRandomVideoPlayClicked (ContentViewModel cvm) {
		boolean result = true;
		if (!SharedApiActivity.hasProPackage(this)) {
			UiUtil.showToast(this, R.string.msg_pro_only_feature);
		} else {
			setPrepareVideoTracks(true);
			if (_doServerCheck && !checkServerAvailability(cvm)) {
				result = false;
			} else {
				callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.MOVIE, BrowseStyle.RECURSIVE, BrowseStyle.SHUFFLE));
			}
		}
		return result;
	}

	/**
	 * Pro-only. Gathers image items recursively. onDone then starts the slideshow through
	 * doSlideshow.
	 */
	private boolean onSlideshowClicked (ContentViewModel cvm) {
		boolean result = true;
		if (!SharedApiActivity.hasProPackage(this)) {
			UiUtil.showToast(this, R.string.msg_pro_only_feature);
		} else {
			setPrepareImageItems(true);
			if (_doServerCheck && !checkServerAvailability(cvm)) {
				result = false;
			} else {
				callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.IMAGE, BrowseStyle.RECURSIVE, BrowseStyle.ORDERED));
			}
		}
		return result;
	}

	/**
	 * Loads one page of a movie source starting at startPos. The server check here runs whether or
	 * not _doServerCheck is set. When the server is unreachable, only the first page falls back to
	 * movies stored in the database, because later pages have nothing to add offline.
	 */
	protected void onMovieSourceClicked (ContentViewModel cvm, int startPos) {
		_log.info(String.format("OnMovieSourceClicked...%d", startPos));
		if (startPos == 0 && Prefs.isFirstMovieRun()) {
			showDialog(DIALOG_FIRST_MOVIE_RUN); // Movie tips
		}
		setPrepareMovieInfo(true);
		if (!checkServerAvailability(cvm)) {
			if (startPos == 0) {
				doMovieInfoOffline();
			}
		} else {
			callBrowseAsync(cvm.Id, startPos, EnumSet.of(BrowseStyle.SINGLE, BrowseStyle.MOVIE));
		}
	}

	/**
	 * Checks run in this order: first-run dialog, external storage writable, then the runtime
	 * permission. If permission is missing, the download resumes in onRequestPermissionsResult
	 * after the user answers.
	 */
	private boolean onDownloadClicked (ContentViewModel cvm) {
		boolean result = true;
		if (Prefs.isDownloadFirstRun(this)) {
			showDialog(DIALOG_DOWNLOAD_FIRST_RUN);
		} else if (!FileUtils.isExternalStorageWriteable()) {
			showDialog(DIALOG_EXTERNAL_STORAGE_MISSING);
		} else {
			int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (permission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission. Make the request.
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
			} else {
				result = downloadClickedEx(cvm);
			}
		}
		return result;
	}

	/**
	 * Without the pro package, a download is refused once the download limit is reached, and
	 * always for containers. Otherwise the download counter goes up, a single item downloads
	 * directly, and a container is browsed one level deep so doMediaDownload receives its items.
	 */
	private boolean downloadClickedEx (ContentViewModel cvm) {
		if (!SharedApiActivity.hasProPackage(this) && (Prefs.downloadLimitReached() || cvm.isContainer())) {
			showDialog(DIALOG_DOWNLOAD_LIMIT_REACHED);
		} else {
			Prefs.incrementDownload();
			if (cvm.isContainer()) {
				setPrepareDownloadItems(true);
				if (!_doServerCheck || checkServerAvailability(cvm)) {
					callBrowseAsync(cvm.Id, 0, EnumSet.of(BrowseStyle.SINGLE));
				}
			} else {
				downloadMedia(cvm);
			}
		}
		return true;
	}

	/**
	 * Continues a download held back for the storage permission, using the entry at the stored
	 * context-menu position. Only the first grant result is checked.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Permission is granted, continue with the download
			ContentViewModel cvm = _contentListAdapter.getItem(_adapterPosition);
			downloadClickedEx(cvm);
		} else {
			// Tell the user that download needs the denied permission
			Toast.makeText(this,"You must grant permissions for download to proceed.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the item in SharedApiActivity before starting MovieInfoActivity, because that is
	 * where the started activity and onActivityResult read it from.
	 */
	private boolean onMovieInfoClicked (ContentViewModel cvm) {
		boolean result;
		if (cvm == null || !cvm.isMovieValid()) {
			_log.error("onMovieInfoClicked - Invalid or null cvm");
			result = false;
		} else {
			SharedApiActivity.setMovieScanItem(cvm);
			Intent intent = new Intent(getApplicationContext(), MovieInfoActivity.class);
			startActivityForResult(intent, MovieSearchStyle.MOVIES.getPos());
			result = true;
		}
		return result;
	}

	private boolean startMovieSearchActivityForResults (ContentViewModel cvm) {
		SharedApiActivity.setMovieScanItem(cvm);
		Intent i = new Intent(getApplicationContext(), MovieSearchActivity.class);
		startActivityForResult(i, cvm.MovieSearchStyle.getPos());
		return true;
	}

	/**
	 * Without the pro package, at most 5 Tmdb-provided movies may be stored. With 5 already
	 * stored, diff is 0 and the limit dialog is shown instead of the search. True is still
	 * returned because the choice was handled.
	 */
	private boolean checkBeforeStartGetInfo (ContentViewModel cvm) {
		boolean started;
		if (SharedApiActivity.hasProPackage(this)) {
			started = startMovieSearchActivityForResults(cvm);
		} else {
			long count = MovieTable.getCountByProviderType(MovieInfoProvider.Tmdb.getKey(), this);
			int diff = 5 - FormatUtil.safeLongToInt(count);
			if (diff <= 0) {
				showDialog(DIALOG_MOVIEINFO_DOWNLOAD_LIMIT_REACHED);
				started = true;
			} else {
				started = startMovieSearchActivityForResults(cvm);
			}
		}
		return started;
	}

	/**
	 * Replaces the item's movie info with a copy whose description is the "cleared" message. The
	 * database write runs on a background thread while the list row updates at once, without
	 * waiting for it.
	 */
	private boolean onMovieClearInfoClicked (ContentViewModel cvm) {
		boolean result;
		if (cvm == null || !cvm.isMovieValid()) {
			_log.error("onMovieClearInfoClicked - Invalid or null cvm");
			result = false;
		} else {
			final MovieViewModel mvm = new MovieViewModel(cvm);
			final long id = cvm.MovieInfo.Id;
			final Context ctx = getApplicationContext();
			mvm.Description = ctx.getString(R.string.msg_clear_info);
			new Thread(new Runnable() {
				@Override
				public void run () {
					MovieTable.updateMovieInDb(id, mvm, ctx);
				}
			}).start();
			cvm.MovieInfo = mvm;
			updateMovieOnUi(cvm);
			result = true;
		}
		return result;
	}

	/**
	 * Refreshes one row by removing the item and inserting it again at the same adapter position.
	 * Items the adapter does not find are left alone.
	 */
	protected void updateMovieOnUi (ContentViewModel cvm) {
		if (_contentListAdapter != null && cvm != null) {
			int position = _contentListAdapter.getPosition(cvm);
			if (position >= 0) {
				_log.info(String.format("Found movie (%s) in adapter list hence updating...", cvm.movieName()));
				_contentListAdapter.remove(cvm);
				_contentListAdapter.insert(cvm, position);
			} else {
				_log.info(String.format("No movie (%s) found in adapter list...", cvm.movieName()));
			}
		}
	}

	/**
	 * Handles a single entry streamed from the browse. The dismissal and the add are both posted
	 * to the handler, so the adapter and _itemList are changed only on the handler's thread.
	 */
	@Override
	public void onAddContent (final ContentViewModel cvm) {
		if (_handler != null) {
			if (_dismissDialog != null) {
				_handler.post(_dismissDialog);
			}
			_handler.post(new Runnable() {
				@Override
				public void run () {
					addOne(cvm);
				}

				private void addOne (ContentViewModel cvm) {
					if (_prepareAlbumTracks) {
						if (cvm.isAudioItemOrDerivative()) {
							_itemList.add(cvm);
						}
					} else if (_prepareVideoTracks) {
						if (cvm.isVideoItemOrDerivative()) {
							_itemList.add(cvm);
						}
					} else if (_prepareMovieInfo) {
						if (cvm.isVideoItemOrDerivative() || cvm.isContainer()) {
							_itemList.add(cvm);
						}
					} else if (_prepareDownloadItems) {
						if (cvm.isItem()) {
							_itemList.add(cvm);
						}
					} else if (_contentListAdapter != null && cvm.DefaultResource != ContentViewModel.NO_DEFAULT_RESOURCE) {
						_contentListAdapter.add(cvm);
					}
				}
			});
		}
	}

	/**
	 * Turns a browse failure into a toast. Messages containing the access-denied or
	 * invalid-sort-criteria text map to their own strings, an empty or null message maps to a
	 * generic service failure, and anything else is shown as received.
	 */
	@Override
	public void onFailure (final String msg) {
		if (_handler != null) {
			if (_dismissDialog != null) {
				_handler.post(_dismissDialog);
			}
			if (StringUtils.contains(msg, "Access denied")) {
				UiUtil.showToastFromBackground(_handler, getApplicationContext(), getApplicationContext().getString(R.string.msg_access_denied));
			} else if (StringUtils.contains(msg, "invalid sort criteria")) {
				UiUtil.showToastFromBackground(_handler, getApplicationContext(), getApplicationContext().getString(R.string.msg_invalid_sort_criteria));
			} else if (StringUtils.isEmpty(msg)) {
				UiUtil.showToastFromBackground(_handler, getApplicationContext(), getApplicationContext().getString(R.string.msg_service_failure));
			} else {
				UiUtil.showToastFromBackground(_handler, getApplicationContext(), msg);
			}
		}
	}

	/**
	 * Records the reported content size and dispatches on the active prepare flag. Image
	 * preparation has no case here and is handled only through completeDone.
	 */
	@Override
	public void onPostReceive (int contentSize) {
		this._contentSize = contentSize;
		if (_handler != null) {
			if (_prepareAlbumTracks) {
				doMediaPlay(true);
			} else if (_prepareVideoTracks) {
				doMediaPlay(false);
			} else if (_prepareDownloadItems) {
				doMediaDownload();
			} else if (_prepareMovieInfo) {
				doMovieInfo();
			}
		}
	}

	@Override
	public void NoResult () {
		if (_handler != null) {
			if (_dismissDialog != null) {
				_handler.post(_dismissDialog);
			}
			UiUtil.showToastFromBackground(_handler, getApplicationContext(), R.string.msg_browse_no_more_results);
		}
	}

	/**
	 * Handles the whole result list on the handler's thread. Each entry is filtered by the active
	 * prepare flag, then completeDone runs, and finally the caller's list is cleared, so the
	 * caller must not reuse it.
	 */
	@Override
	public void onDone (final List<ContentViewModel> cvmList) {
		if (_handler != null) {
			if (_dismissDialog != null) {
				_handler.post(_dismissDialog);
			}
			if (cvmList != null) {
				_handler.post(new Runnable() {
					@Override
					public void run () {
						_log.info(String.format("List size @ start: %d", cvmList.size()));
						for (ContentViewModel cvm : cvmList) {
							addOne(cvm);
						}
						completeDone();
						cvmList.clear();
					}

					// Flags are checked in a fixed order (album, video, movie, image, download).
					// Only the first flag that is set decides, and rejected entries are logged.
					private void addOne (ContentViewModel cvm) {
						if (_prepareAlbumTracks) {
							if (cvm.isAudioItemOrDerivative()) {
								_itemList.add(cvm);
							} else {
								_log.info(String.format("prepare album tracks: rejected title: %s; resource %s", cvm.Title, cvm.ResourceUri));
							}
						} else if (_prepareVideoTracks) {
							if (cvm.isVideoItemOrDerivative()) {
								_itemList.add(cvm);
							} else {
								_log.info(String.format("prepare video tracks: rejected title: %s; resource %s", cvm.Title, cvm.ResourceUri));
							}
						} else if (_prepareMovieInfo) {
							if (cvm.isVideoItemOrDerivative() || cvm.isContainer()) {
								_itemList.add(cvm);
							} else {
								_log.info(String.format("prepare movie info: rejected title: %s; resource %s", cvm.Title, cvm.ResourceUri));
							}
						} else if (_prepareImageItems) {
							if (cvm.isImageItemOrDerivative()) {
								_itemList.add(cvm);
							} else {
								_log.info(String.format("prepare image item: rejected title: %s; resource %s", cvm.Title, cvm.ResourceUri));
							}
						} else if (_prepareDownloadItems) {
							if (cvm.isItem()) {
								_itemList.add(cvm);
							} else {
								_log.info(String.format("prepare download items: rejected title: %s; resource %s", cvm.Title, cvm.ResourceUri));
							}
						} else if (_contentListAdapter != null && cvm.DefaultResource != ContentViewModel.NO_DEFAULT_RESOURCE) {
							_contentListAdapter.add(cvm);
						}
					}
				});
			}
		}
	}

	/**
	 * Dispatches to the handler for the active flag. Each handler clears its own flag when it
	 * finishes.
	 */
	public void completeDone () {
		if (_prepareAlbumTracks) {
			doMediaPlay(true);
		} else if (_prepareVideoTracks) {
			doMediaPlay(false);
		} else if (_prepareMovieInfo) {
			doMovieInfo();
		} else if (_prepareDownloadItems) {
			doMediaDownload();
		} else if (_prepareImageItems) {
			doSlideshow();
		}
	}

	/**
	 * Offline view of a movie source. Builds one ITEM entry per stored movie from the database
	 * alone, without contacting the server.
	 */
	private void doMovieInfoOffline () {
		_log.info("doMovieInfoOffline starts on main...");
		Map<String, MovieViewModel> mvmMap = MovieTable.getAllBySourceId(_movieSourceCvm.DbId, this);
		List<ContentViewModel> noInfoList = new ArrayList<>();
		for (MovieViewModel mvm : mvmMap.values()) {
			ContentViewModel cvm = new ContentViewModel();
			cvm.MovieInfo = mvm;
			cvm.ParentDbId = mvm.SourceId;
			cvm.Type = ContentType.ITEM;
			if (_contentListAdapter != null) {
				_contentListAdapter.add(cvm);
			}
		}
		setPrepareMovieInfo(false);
	}

	/**
	 * Matches each browsed entry by Id against the movies stored for the current source. A stored
	 * match is attached and removed from the map, and is queued again for lookup only when the
	 * filter words changed and its provider is "internal". An entry with no match gets a fresh
	 * MovieViewModel and is queued. Every entry is added to the list.
	 */
	private void doMovieInfo () {
		_log.info("doMovieInfo starts on main...");
		if (_itemList == null || _itemList.size() == 0) {
			setPrepareMovieInfo(false);
		} else {
			Map<String, MovieViewModel> mvmMap = MovieTable.getAllBySourceId(_movieSourceCvm.DbId, this);
			List<ContentViewModel> noInfoList = new ArrayList<>();
			boolean movieFilterUpdate = Prefs.hasFilterMovieWordsUpdated();
			for (ContentViewModel cvm : _itemList) {
				MovieViewModel mvm = mvmMap.get(cvm.Id);
				if (mvm != null) {
					cvm.MovieInfo = mvm;
					cvm.ParentDbId = mvm.SourceId;
					mvmMap.remove(cvm.Id);
					if (movieFilterUpdate && mvm.ProviderId.equals("internal")) {
						noInfoList.add(cvm);
					}
				} else {
					cvm.ParentDbId = _movieSourceCvm.DbId;
					cvm.MovieInfo = new MovieViewModel(cvm);
					noInfoList.add(cvm);
				}
				if (_contentListAdapter != null) {
					_contentListAdapter.add(cvm);
				}
			}
			if (noInfoList.size() > 0) {
				goOnlineForMovieInfo(noInfoList);
			}
			setPrepareMovieInfo(false);
			Prefs.setFilterMovieWordsUpdated(false);
		}
	}

	/**
	 * Looks up queued movies online. Without the pro package the stored Tmdb count caps the batch.
	 * For example, with 3 stored, diff is 5 - 3 = 2, so a list of 4 is cut to its first 2, and
	 * with 5 or more stored a limit toast is shown instead.
	 */
	private void goOnlineForMovieInfo (List<ContentViewModel> noInfoList) {
		if (SharedApiActivity.hasProPackage(this)) {
			downloadMovieInfo(noInfoList);
		} else {
			long count = MovieTable.getCountByProviderType(MovieInfoProvider.Tmdb.getKey(), this);
			int diff = 5 - FormatUtil.safeLongToInt(count);
			if (diff <= 0) {
				UiUtil.showToast(getApplicationContext(), R.string.msg_movieinfo_limit);
			} else {
				int listSize = noInfoList.size();
				if (listSize > diff) {
					_log.info(String.format("Shortening list size %d to size %d", listSize, diff));
					List<ContentViewModel> shortenedList = noInfoList.subList(0, diff);
					// try to add shortened
					downloadMovieInfo(shortenedList);
				} else {
					downloadMovieInfo(noInfoList);
				}
			}
		}
	}

	/**
	 * Posts the playback step so it runs after the posted adds. An empty list shows the no-tracks
	 * or no-videos dialog. Either way the matching flag is cleared afterwards.
	 */
	private void doMediaPlay (final boolean isAudio) {
		_handler.post(new Runnable() {
			@Override
			public void run () {
				if (_itemList != null && _itemList.size() > 0) {
					playOrAddToMedia(_itemList, false, false);
					setIsDirty();
				} else {
					if (isAudio) {
						showDialog(DIALOG_NO_AUDIO_TRACKS); // No Tracks
					} else {
						showDialog(DIALOG_NO_VIDEO_TRACKS); // No Videos
					}
				}
				if (isAudio) {
					setPrepareAlbumTracks(false);
				} else {
					setPrepareVideoTracks(false);
				}
			}
		});
	}

	private void doMediaDownload () {
		_handler.post(new Runnable() {
			@Override
			public void run () {
				if (_itemList != null && _itemList.size() > 0) {
					downloadMedia(_itemList);
				} else {
					showDialog(DIALOG_NO_MEDIA_ITEMS); // No Items for download
				}
				setPrepareDownloadItems(false);
			}
		});
	}

	private void doSlideshow () {
		_handler.post(new Runnable() {
			@Override
			public void run () {
				if (_itemList != null && _itemList.size() > 0) {
					showImages();
				} else {
					showDialog(DIALOG_NO_IMAGE_ITEMS); // No images in this container
				}
				setPrepareImageItems(false);
			}
		});
	}

	/**
	 * Builds the shared photo list from the gathered images and opens the pager at position 0 with
	 * PhotoMode 1.
	 */
	private void showImages() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), ImagePagerActivity.class);
		int pos = 0;
		SharedApiActivity.createPhotoList(_itemList);
		intent.putExtra("PhotoPosition", pos);
		intent.putExtra("PhotoMode", 1);
		startActivity(intent);
	}

	/**
	 * The setters are synchronized on the activity. Setting a flag to true empties _itemList,
	 * creating it if needed, while setting it to false leaves the gathered items in place.
	 */
	protected synchronized void setPrepareAlbumTracks (boolean val) {
		_prepareAlbumTracks = val;
		prepareItemList(val);
	}

	protected synchronized void setPrepareVideoTracks (boolean val) {
		_prepareVideoTracks = val;
		prepareItemList(val);
	}

	protected synchronized void setPrepareMovieInfo (boolean val) {
		_prepareMovieInfo = val;
		prepareItemList(val);
	}

	protected synchronized void setPrepareDownloadItems (boolean val) {
		_prepareDownloadItems = val;
		prepareItemList(val);
	}

	protected synchronized void setPrepareImageItems (boolean val) {
		_prepareImageItems = val;
		prepareItemList(val);
	}

	private void prepareItemList (boolean val) {
		if (val) {
			if (_itemList == null) {
				_itemList = new ArrayList<>();
			}
			_itemList.clear();
		}
	}

	/**
	 * getMovieSourceCategoryId returns -1 when no movie-source category exists, and then nothing
	 * is stored. Otherwise the container is saved under that category with the active server's
	 * UDN, or an empty string if no server is active.
	 */
	private boolean addAsMovieSource (ContentViewModel cvm) {
		boolean result;
		int id = CategoryTable.getMovieSourceCategoryId(this);
		if (id == -1) {
			_log.warn("no additions to movie source happening for now...");
			result = false;
		} else {
			ContentTable ct = new ContentTable(this);
			ct.open();
			DeviceViewModel dvm = getActiveMediaServer();
			cvm.DeviceUdn = (dvm != null) ? dvm.getUdn() : "";
			cvm.CategoryId = id;
			ct.createContent(cvm);
			ct.close();
			UiUtil.showToast(this, R.string.msg_addas_moviesource);
			result = true;
		}
		return result;
	}

	/**
	 * Shows the confirmation toast right away while removeFMSAsync deletes on a background thread.
	 */
	protected boolean removeFromMovieSources (final ContentViewModel cvm) {
		boolean result = false;
		if (cvm != null) {
			final long id = CategoryTable.getMovieSourceCategoryId(this);
			new Thread(new Runnable() {
				@Override
				public void run () {
					removeFMSAsync(id, cvm);
				}
			}).start();
			UiUtil.showToast(this, R.string.msg_remove_moviesource);
			result = true;
		}
		return result;
	}

	/**
	 * Finds the source row by category and container id and deletes it. It then deletes the movies
	 * stored under that row's id, with -1 passed when no row matched. The second table is opened
	 * only after the first is closed.
	 */
	private void removeFMSAsync (long catId, ContentViewModel cvm) {
		ContentTable ct = new ContentTable(this);
		long DbId = -1;
		ct.open();
		try {
			Cursor c = ct.getContentByCatCon(catId, cvm.Id);
			if (c != null && c.moveToFirst()) {
				DbId = c.getLong(c.getColumnIndex("_id"));
				ct.deleteById(DbId);
			}
			c.close();
		} catch (Exception e) {
			_log.error("Failure in removeFMSAsync "+e.getMessage(), e);
		} finally {
	      ct.close();
	    }
		MovieTable mt = new MovieTable(this);
		mt.open();
		try {
			mt.deleteAllBySourceId(DbId);
		} catch (Exception e) {
			_log.error("Failure in removeFMSAsync "+e.getMessage(), e);
		} finally {
	      mt.close();
		}
	}

	/**
	 * Returns true when a row for this container id exists under the movie-source category.
	 * Database errors are logged and count as not found.
	 */
	protected boolean checkCvmForMovieSource (String cvmId) {
		boolean found = false;
		int id = CategoryTable.getMovieSourceCategoryId(this);
		ContentTable ct = new ContentTable(this);
		ct.open();
		try {
			long catId = id;
			Cursor c = ct.getContentByCatCon(catId, cvmId);
			if (c != null && c.moveToFirst()) {
				found = true;
			}
			c.close();
		} catch (Exception e) {
			_log.error("Failure in checkContainerForMovieSource "+e.getMessage(), e);
		} finally {
			ct.close();
		}
		return found;
	}
}
