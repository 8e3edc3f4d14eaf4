/*
 * Builds and manages the shared alert and progress dialogs for activities that extend this base.
 * Dialogs go through the activity's managed-dialog callbacks. onCreateDialog builds an AlertDialog
 * once per numeric id, and onPrepareDialog refreshes the two dialogs whose content depends on
 * changing fields before each showing. Subclasses set protected state (_mimeType, _playListNames)
 * and replace the protected listener fields, which the dialogs pick up when they are built. A
 * Handler made in onCreate drives the progress dialog's optional auto-dismiss and its message
 * updates, so onCreate must run before any dialog or progress method is used.
 */
package com.calvaria.android.mediahouselib.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.EditText;

import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Base class that has the needed activity methods for dialogs
 */
public class BaseDialogActivity extends AppCompatActivity {

    /**
     * Ids passed to the managed-dialog calls and switched on in onCreateDialog and
     * onPrepareDialog. Ids 7 and 8 have no case in onCreateDialog, so they reach the default
     * branch and get a null dialog.
     */
    protected final int DIALOG_SERVER_SELECTION = 0;
    protected final int DIALOG_FIRST_RUN = 1;
    protected final int DIALOG_NO_WIFI = 2;
    protected final int DIALOG_NO_FAVORITES = 3;
    protected final int DIALOG_NO_PLAYLIST_CONTENT = 4;
    protected final int DIALOG_NAME_PLAYLIST = 5;
    protected final int DIALOG_PLAYLIST = 6;
    protected final int DIALOG_LICENSE_RETRY = 7;
    protected final int DIALOG_LICENSE_INVALID = 8;
    protected final int DIALOG_NO_MIMETYPE_SUPPORT = 9;
    protected final int DIALOG_NO_AUDIO_TRACKS = 10;
    protected final int DIALOG_EXIT = 11;
    protected final int DIALOG_WHATS_NEW = 12;
    protected final int DIALOG_SEARCH_FIRST_RUN = 13;
    protected final int DIALOG_SEARCH_LIMIT_REACHED = 14;
    protected final int DIALOG_NO_MEDIA_ITEMS = 15;
    protected final int DIALOG_DOWNLOAD_OPTIONS = 16;
    protected final int DIALOG_DOWNLOAD_FIRST_RUN = 17;
    protected final int DIALOG_DOWNLOAD_LIMIT_REACHED = 18;
    protected final int DIALOG_EXTERNAL_STORAGE_MISSING = 19;
    protected final int DIALOG_NO_IMAGE_ITEMS = 20;
    protected final int DIALOG_NO_MOVIES_SOURCES = 21;
    protected final int DIALOG_MOVIEINFO_DOWNLOAD_LIMIT_REACHED = 22;
    protected final int DIALOG_MOVIEINFO_DOWNLOAD_OPTIONS = 23;
    protected final int DIALOG_FIRST_MOVIE_RUN = 24;
    protected final int DIALOG_NO_VIDEO_TRACKS = 25;
    
    /**
     * A single EditText is shared by every showing of DIALOG_NAME_PLAYLIST. onPrepareDialog blanks
     * it before each showing, so a subclass's name listener can read the text typed during the
     * current showing.
     */
    protected EditText _inputText;
    protected final String _createNewPlaylist = "Create new play list";
    /**
     * The items of DIALOG_PLAYLIST are copied from this list only when onCreateDialog builds that
     * dialog. onPrepareDialog has no case for that id, so later edits to the list reach the dialog
     * only if it is built again.
     */
    protected List<String> _playListNames;
    /**
     * Fill these two before showing DIALOG_NO_MIMETYPE_SUPPORT. The type is formatted into the
     * message, and the video flag adds a second sentence. The dialog's OK button resets both
     * through clearMimeTypes.
     */
    protected String _mimeType = "";
    protected boolean _mimeTypeIsVideo = false;
    protected boolean _enterForRename = false;

    private final Logger _log = Logger.getLogger(BaseDialogActivity.class.getSimpleName());
    /**
     * Holds only the most recently shown progress dialog. The auto-dismiss runnable,
     * changeProgressMsg and clearProgressDialog all act on whichever dialog is held here at the
     * time they run.
     */
    private ProgressDialog _progDialog;
    /**
     * Created in onCreate, so it is bound to the UI thread's looper. Posting through it lets
     * background code touch the progress dialog safely.
     */
    private Handler _handler;

    /**
     * The null and isShowing checks turn a late run into a no-op, for example when the dialog was
     * already cleared by hand before the 60 second delay ran out.
     */
    private final Runnable _dismissDialog = new Runnable() {
        public void run() {
            if (_progDialog != null && _progDialog.isShowing()) {
                _progDialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _log.info("Base Dialog activity created...");

        // These must exist before onCreateDialog, onPrepareDialog or the progress methods run,
        // because those methods use _handler, _inputText and _playListNames without null checks.
        _enterForRename = false;
        _handler = new Handler();
        _inputText = new EditText(this);
        _playListNames = new ArrayList<String>();

        _webView = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        _log.info("Base Dialog activity created...");

        // Clearing and nulling the list means any later use of the playlist dialog after
        // destruction would fail rather than show stale names.
        if (_playListNames != null) {
            _playListNames.clear();
            _playListNames = null;
        }

        // Removes a pending auto-dismiss, so it cannot fire after the activity is gone.
        if (_handler != null)
            _handler.removeCallbacks(_dismissDialog);

        _inputText = null;
    }

    /**
     * Shows an indeterminate dialog with an empty title, replacing the reference to any earlier
     * one. With autoDismiss, the runnable is queued for 60 * 1000 = 60000 ms, and cancelable lets
     * the back key close the dialog early. Call this on the UI thread, as ProgressDialog.show
     * requires.
     */
    protected void showProgressDialog(String msg, boolean cancelable, boolean autoDismiss) {
        _progDialog = ProgressDialog.show(this, "", msg, true);
        _progDialog.setCancelable(cancelable);
        if (autoDismiss) {
            _handler.postDelayed(_dismissDialog, 60 * 1000);
        }
    }

    /**
     * Safe to call from any thread, because the update is posted to the UI handler. The showing
     * check runs when the post executes, so a message that arrives after dismissal is dropped.
     */
    protected void changeProgressMsg(final String msg) {

        _handler.post(new Runnable() {
            public void run() {
                if (_progDialog != null && _progDialog.isShowing()) {
                    _progDialog.setMessage(msg);
                }
            }
        });
    }

    /**
     * Any exception from dismiss, such as one raised when the activity window is already gone, is
     * logged as a warning instead of propagating. A pending auto-dismiss is left queued, but it
     * will find the dialog no longer showing and do nothing.
     */
    protected void clearProgressDialog() {
        try {
            if (_progDialog != null && _progDialog.isShowing()) {
                _progDialog.dismiss();
            }
        } catch (Exception ex) {
            _log.warn("Blame Sherlock", ex);
        }
    }

    /**
     * Returns null until onCreate has run. Subclasses use it to post work onto the UI thread.
     */
    protected Handler getHandler() {
        return _handler;
    }

    // Subclasses return the currently selected media server
    protected DeviceViewModel getActiveMediaServer() {
        // DIALOG_SERVER_SELECTION checks for null, so the base default is handled.
        return null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // One builder is shared by all cases. Each case sets a title, a message or view, and
        // buttons, then calls create(), so every non-null result is an AlertDialog.
        // onPrepareDialog relies on that when it casts. Cases marked setCancelable(false) close
        // only through their buttons.
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
            case DIALOG_SERVER_SELECTION:
                _log.info("Create media server selection dialog...");
                DeviceViewModel activeDevice = getActiveMediaServer();
                if (activeDevice != null)
                    activeDevice.getTitle();

                // The dialog cannot be cancelled and has a single button, so the user can leave it
                // only by going to the network browse screen.
                builder.setMessage(getString(R.string.msg_mediaserver_selection)).setCancelable(false)
                        .setTitle(R.string.dlg_media_server)
                        .setPositiveButton(R.string.browse_network, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                SharedApiActivity.goBrowse(BaseDialogActivity.this);
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_FIRST_RUN:
                _log.info("Create first run dialog...");
                // The body is HTML read from a raw resource into a WebView with JavaScript turned
                // off.
                builder.setTitle(R.string.greetings).setView(loadIntoWebView(R.raw.welcome)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_begin, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records in Prefs that the first run was acknowledged before the
                                // dialog closes.
                                Prefs.updatePostFirstRun();
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_NO_WIFI:
                _log.info("Create not on SSDP broadcast...");
                builder.setMessage(R.string.msg_no_wifi).setTitle(R.string.dlg_no_wifi_eth).setCancelable(false)
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NO_FAVORITES:
                _log.info("Create no favorites dialog...");
                builder.setMessage(getString(R.string.msg_no_favorites))
                        .setTitle(getString(R.string.msg_title_no_favorites)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NO_PLAYLIST_CONTENT:
                _log.info("Create no playlist content dialog...");
                // Fills the two placeholders of the message resource with the labels for last
                // played and now playing.
                String msg = String
                        .format(getString(R.string.msg_no_playlist_content), getString(R.string.last_played),
                                getString(R.string.now_playing));
                builder.setMessage(msg).setTitle(getString(R.string.msg_title_no_playlist_content))
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NAME_PLAYLIST:
                _log.info("Create name play list dialog...");
                // The OK listener is read from the field when the dialog is built. A subclass must
                // assign onEnterNameClickListener before this id is first shown, or the base
                // warning-only listener stays attached.
                builder.setTitle(R.string.dlg_enter_name).setView(_inputText)
                        .setPositiveButton(R.string.dlg_ok, onEnterNameClickListener)
                        .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_PLAYLIST:
                _log.info("Create play list dialog...");
                // Snapshot of the current names. An empty list gives a titled dialog with no
                // items.
                final CharSequence[] items = _playListNames.toArray(new CharSequence[_playListNames.size()]);

                // The tapped row index reaches onPlayListClickListener as item, so it matches the
                // position in _playListNames at build time.
                builder.setTitle(R.string.music_playlist).setItems(items, onPlayListClickListener);

                dialog = builder.create();
                break;
            case DIALOG_NO_MIMETYPE_SUPPORT:
                _log.info("Create no mime type support dialog...");

                // Example: with _mimeType "video/x-foo" and _mimeTypeIsVideo true, the message is
                // msg1 formatted with that type, then a space, then msg2. The same text is rebuilt
                // in onPrepareDialog because the cached dialog would otherwise keep the first type
                // it was built with.
                msg = getString(R.string.nomime_dialog_msg1, _mimeType);
                if (_mimeTypeIsVideo)
                    msg += " " + getString(R.string.nomime_dialog_msg2);

                builder.setTitle(R.string.nomime_dialog_title).setMessage(msg)
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Resets the fields after OK. This dialog is not marked
                                // non-cancelable, so closing it with the back key skips this
                                // reset.
                                BaseDialogActivity.this.clearMimeTypes();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NO_AUDIO_TRACKS:
                _log.info("No audio tracks dialog...");
                builder.setTitle(R.string.dlg_no_audiotracks_title).setMessage(R.string.dlg_no_audiotracks_msg)
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_EXIT:
                _log.info("Exit dialog...");

                builder.setMessage(R.string.msg_on_exit).setCancelable(false)
                        .setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Yes finishes this activity. No only closes the dialog.
                                BaseDialogActivity.this.finish();
                            }
                        });

                // Only to non-pro version
                if (!SharedApiActivity.hasProPackage(this))
                    builder.setNeutralButton(R.string.dlg_buy_pro, onBuyProListener);

                builder.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                dialog = builder.create();
                break;
            case DIALOG_WHATS_NEW:
                _log.info("Create what is new dialog...");

                // Same WebView pattern as the first-run dialog, but nothing is written to Prefs
                // when it is closed.
                builder.setTitle(R.string.whatsnew).setView(loadIntoWebView(R.raw.whatsnew)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_begin, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_SEARCH_FIRST_RUN:
                _log.info("Create search first run dialog...");
                builder.setTitle(R.string.menu_search).setView(loadIntoWebView(R.raw.search)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_gotit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records in Prefs that the search introduction was seen.
                                Prefs.updatePostSearchFirstRun();
                                dialog.cancel();

                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_SEARCH_LIMIT_REACHED:
                _log.info("Search limit reached");

                // Limit dialogs offer only the buy action or a refusal. The buy button uses
                // onBuyProListener as it stands when the dialog is built.
                builder.setTitle(R.string.title_search_limit).setMessage(R.string.msg_search_limit)
                        .setCancelable(false).setNeutralButton(R.string.dlg_buy_pro, onBuyProListener)
                        .setNegativeButton(R.string.dlg_no_thanks, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_DOWNLOAD_OPTIONS:
                _log.info("Download options dialog...");

                // The row labels come from a string array resource. The tapped index is passed to
                // onDownloadOptionClickListener, which must be assigned before the first build.
                final CharSequence[] dnOptions = getResources().getStringArray(R.array.pe_download_options);

                builder.setTitle(R.string.dlg_download_options).setItems(dnOptions, onDownloadOptionClickListener);
                dialog = builder.create();
                break;
            case DIALOG_NO_IMAGE_ITEMS:
                _log.info("No image items dialog...");

                builder.setTitle(R.string.dlg_no_imageitems_title).setMessage(R.string.dlg_no_imageitems_msg)
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NO_MEDIA_ITEMS:
                _log.info("No media items dialog...");

                builder.setTitle(R.string.dlg_no_mediaitem_title).setMessage(R.string.dlg_no_mediaitem_msg)
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_DOWNLOAD_FIRST_RUN:
                _log.info("Create download first run dialog...");
                builder.setTitle(R.string.menu_download).setView(loadIntoWebView(R.raw.download)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_gotit, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records in Prefs that the download introduction was seen.
                                Prefs.updatePostDownloadFirstRun();
                                dialog.cancel();

                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_DOWNLOAD_LIMIT_REACHED:
                _log.info("Download limit reached");

                builder.setTitle(R.string.dlg_download_limit_title).setMessage(R.string.dlg_download_limit_msg)
                        .setCancelable(false).setNeutralButton(R.string.dlg_buy_pro, onBuyProListener)
                        .setNegativeButton(R.string.dlg_no_thanks, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_EXTERNAL_STORAGE_MISSING:
                _log.info("Create external storage missing dialog...");
                builder.setMessage(R.string.dlg_ext_storage_msg).setTitle(R.string.dlg_ext_storage_title)
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_NO_MOVIES_SOURCES:
                _log.info("Create no movie sources dialog...");
                builder.setMessage(getString(R.string.msg_no_moviesource))
                        .setTitle(getString(R.string.msg_title_no_moviesource)).setCancelable(false)
                        .setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_FIRST_MOVIE_RUN:
                _log.info("Create first movie run dialog...");
                builder.setTitle(R.string.dlg_movietips_title).setView(loadIntoWebView(R.raw.movie_help))
                        .setCancelable(false)
                        .setPositiveButton(R.string.dlg_begin, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Records in Prefs that the movie tips were acknowledged.
                                Prefs.updatePostFirstMovieRun();
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                break;
            case DIALOG_MOVIEINFO_DOWNLOAD_LIMIT_REACHED:
                _log.info("Movie info limit reached");

                builder.setTitle(R.string.dlg_movieinfo_limit_title).setMessage(R.string.dlg_movieinfo_limit_msg)
                        .setCancelable(false).setNeutralButton(R.string.dlg_buy_pro, onBuyProListener)
                        .setNegativeButton(R.string.dlg_no_thanks, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_MOVIEINFO_DOWNLOAD_OPTIONS:
                _log.info("Download options dialog...");

                // Movie info choices come from their own array resource. The row index goes to
                // onMovieInfoDownloadOptionClicked.
                final CharSequence[] mirOptions = getResources().getStringArray(R.array.pe_movie_download_options);

                builder.setTitle(R.string.dlg_movieinfo_download_title).setItems(mirOptions,
                        onMovieInfoDownloadOptionClicked);
                dialog = builder.create();
                break;
            case DIALOG_NO_VIDEO_TRACKS:
                _log.info("No video tracks dialog...");
                builder.setTitle(R.string.dlg_no_videotracks_title).setMessage(R.string.dlg_no_videotracks_msg)
                        .setCancelable(false).setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The cast holds for ids built above, since builder.create() returns an AlertDialog. The
        // framework calls this before every showing of a cached dialog.
        AlertDialog dlg = (AlertDialog) dialog;

        switch (id) {
            case DIALOG_NAME_PLAYLIST:
                _log.info("Prepare name play list dialog...");
                // Blanks the shared input, so the previous name does not reappear, and sets it as
                // the dialog view again.
                _inputText.setText("");
                dlg.setView(_inputText);
                break;
            case DIALOG_NO_MIMETYPE_SUPPORT:
                _log.info("Prepare no mime type support dialog...");
                // Recomputes the message from the current fields, so a cached dialog shows the
                // mime type of this showing.
                String msg = getString(R.string.nomime_dialog_msg1, _mimeType);
                if (_mimeTypeIsVideo)
                    msg += " " + getString(R.string.nomime_dialog_msg2);

                dlg.setMessage(msg);
                break;
            default:
                super.onPrepareDialog(id, dialog);
                break;
        }
    }

    private WebView _webView;

    /**
     * The listener fields below only log a warning in the base class. onCreateDialog captures
     * their values when it builds a dialog, so subclasses should replace them in field
     * initializers or constructors. Those run before onCreate and before any dialog is built.
     */
    protected DialogInterface.OnClickListener onEnterNameClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            _log.warn("onEnterNameClickListener of base got called.");
        }
    };

    protected DialogInterface.OnClickListener onPlayListClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            _log.warn("onPlayListClickListener of base got called.");
        }
    };

    protected DialogInterface.OnClickListener onDownloadOptionClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            _log.warn("onDownloadOptionClickListener of base got called.");
        }
    };

    protected DialogInterface.OnClickListener onMovieInfoDownloadOptionClicked = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
            _log.warn("onMovieInfoDownloadOptionClicked of base got called.");
        }
    };
    
    /**
     * Builds a market details URI from the pro_package_name string resource and opens it with an
     * ACTION_VIEW intent. It is used by the exit dialog when the pro package is absent and by all
     * three limit dialogs.
     */
    protected DialogInterface.OnClickListener onBuyProListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            String link = "market://details?id=" + getString(R.string.pro_package_name);
            Uri uri = Uri.parse(link);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(i);
        }
    };

    /**
     * Returns the mime fields to their starting values: an empty type and not video.
     */
    protected void clearMimeTypes() {
        _mimeType = "";
        _mimeTypeIsVideo = false;
    }

    /**
     * Returns true when the name already exists in the category table. The result starts at true,
     * so a query failure treats the name as taken rather than allowing a possible duplicate. The
     * table is closed in finally even if the query throws, but an exception from open() itself
     * propagates to the caller.
     */
    protected boolean checkIfNameTaken(String name) {
        boolean bRet = true;
        CategoryTable cat = new CategoryTable(this);
        cat.open();

        try {
            bRet = cat.isNameTaken(name);
        } catch (Exception e) {
            _log.error("Failure in checkIfNameTaken " + e.getMessage(), e);
        } finally {
            cat.close();
        }

        return bRet;
    }

    /**
     * Reads the raw resource one byte at a time into memory, decodes the bytes with the platform
     * default charset, and loads the text as HTML with JavaScript disabled. If a read fails
     * partway, the error is logged and the bytes read so far are still shown.
     */
    protected WebView loadIntoWebView(int fileId) {
        WebView webView = new WebView(this);

        webView.getSettings().setJavaScriptEnabled(false);

        String clearResults;
        InputStream raw = getResources().openRawResource(fileId);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            for (int c = raw.read(); c != -1; c = raw.read()) {
                stream.write(c);
            }
            raw.close();
        } catch (Exception e) {
            _log.error("Failure in loadIntoWebView " + e.getMessage(), e);
        }

        clearResults = stream.toString();
        // Passes text/html as the mime type and windows-1252 as the encoding argument to loadData.
        webView.loadData(clearResults, "text/html", "windows-1252");
        return webView;
    }
}
