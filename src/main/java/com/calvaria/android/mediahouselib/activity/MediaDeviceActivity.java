package com.calvaria.android.mediahouselib.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calvaria.android.mediahouselib.DeviceListAdapter;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.db.CategoryTable;
import com.calvaria.android.mediahouselib.utils.NetUtil;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.teleal.cling.model.ModelUtil;
import org.teleal.cling.model.message.header.RootDeviceHeader;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.LocalDevice;
import org.teleal.cling.model.meta.RemoteDevice;
import org.teleal.cling.registry.Registry;

/**
 * The main activity of the application. It shows two device lists, one for servers and one for players
 * it also discovers all devices available on the network and populates the devices accordingly.
 * The user can select any of the available server and players in the lists.
 */
public class MediaDeviceActivity extends NavigationDrawerActivity {
	private final Logger _log = Logger.getLogger("MediaDeviceActivity");
	private DeviceListAdapter _mediaServerListAdapter;
	private DeviceListAdapter _mediaPlayerListAdapter;
    private ListView _serverListView;

    /**
     * -1 means no server row has been clicked yet. The list is invalidated only when a different
     * row is clicked.
     */
    int _serverIndex = -1;
    private final AdapterView.OnItemClickListener onServerListViewClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
            _log.info(String.format("Media server list postion %s was clicked.", String.valueOf(position)));

            final DeviceViewModel dvm = _mediaServerListAdapter.getItem(position);

            if (SharedApiActivity.isDefaultDevice(dvm)) {
                // Queued on the handler rather than run inside the click callback.
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        goHomeWithChosenServer(dvm);
                    }
                });
            } else {
                // The choice is stored as the default before it becomes the active server.
                Prefs.setDefaultMediaServer(dvm.getUdn());

                //set the active server for the application
                setActiveMediaServer(dvm);

                //...and show dialog
                showDialog(DIALOG_SERVER_SELECTION);

                //...and set server list view in the adapter, so that the checker colour is updated
                if (_serverIndex != position) {
                    _serverIndex = position;
                    //set selected device in the server list
                    _mediaServerListAdapter.notifyDataSetInvalidated();
                }
            }
        }
    };

    int _playerIndex = -1;
    private final AdapterView.OnItemClickListener onPlayerListViewClick =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, View view, final int position, final long id) {
                    _log.info(String.format("Media player list postion %s was clicked.", String.valueOf(position)));

                    final DeviceViewModel dvm = _mediaPlayerListAdapter.getItem(position);

                    Prefs.setDefaultMediaPlayer(dvm.getUdn());

                    //set the active player for the application
                    setActiveMediaPlayer(dvm);

                    //...and set player list view in the adapter, so that the checker colour is updated
                    if (_playerIndex != position) {
                        _playerIndex = position;
                        //set selected device in the player list
                        _mediaPlayerListAdapter.notifyDataSetInvalidated();
                    }
                }
            };

    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MediaHubApplication.getSingleInstance().onPseudoCreate(getApplicationContext());

		_log.info("onCreate...");

        initializeUi (true);

		//check for no SSDP network, we give a warning
		if (!ModelUtil.ANDROID_EMULATOR && Prefs.doWifiEthernetCheck() && !NetUtil.isSSDPEnabledNetwork (this)) {
			showDialog(DIALOG_NO_WIFI);
		} else {
            //call base
            super.onMyCreate();

            //add the default player as a player
            addLocalPlayer();

            //make sure these are reset for the session/activity
            Prefs.resetSearchLimit();
            Prefs.resetDownloadLimit();

            // isNewVersion is also called on first run with its result ignored. In the else-if it
            // is reached only when this is not the first run.
            if (Prefs.isFirstRun()) {
                showDialog(DIALOG_FIRST_RUN);
                //mark this build as a newly installed one
                Prefs.isNewVersion(this);
                //set the default colours
                Prefs.colorSetDefaults();
            } else if (Prefs.isNewVersion(this)) {
                //new version: reset the default server and prompt the user

                //reset default server, so that connection cannot be made
                Prefs.setDefaultMediaServer("bad..");
                //set the default colours
                Prefs.colorSetDefaults();

                showDialog(DIALOG_WHATS_NEW);
            } else {
                // Only ordinary starts show the progress dialog; deviceAdded clears it when the
                // first server or player arrives.
                showProgressDialog(getString(R.string.msg_load_device), true, true);
            }
        }
	}

    @Override
    public void onNewIntent(Intent intent) {
        _log.info("On new intent called.");
        if (weGotExit (intent)) {
            if (SharedApiActivity.hasProPackage (this)) {
                //exit mechanism for the app
                finish();
            } else {
                //show dialog
                showDialog(DIALOG_EXIT);
            }
        }
    }

    /**
     * Exit is requested only when the "AppExit" extra equals 1. No extras, or any other value,
     * means no exit, and onNewIntent then does nothing.
     */
    private boolean weGotExit (final Intent intent) {
        boolean exitRequested = false;

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int exit = extras.getInt(SharedApiActivity.EXIT_KEY, 0);
            if (exit == 1) {
                exitRequested = true;
            }
        }

        return exitRequested;
    }

    //if the device has changed to landscape // portrait work nicely
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _log.info("onConfigurationChanged...");

        // Capture both lists first, because initializeUi replaces both adapters with new empty
        // ones.
        List<DeviceViewModel> playFrom = _mediaServerListAdapter.getAll();
        List<DeviceViewModel> playTo = _mediaPlayerListAdapter.getAll();

        // With false, the theme, layout inflation and title are left alone; only the list views
        // get new adapters and click listeners.
        initializeUi (false);

        if (_mediaServerListAdapter != null) {
            _mediaServerListAdapter.addAlls(playFrom);
        }

        if (_mediaPlayerListAdapter != null) {
            _mediaPlayerListAdapter.addAlls(playTo);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            showDialog(DIALOG_EXIT);
        }
    }

  private void initializeUi (boolean fromCreate) {
      //preset the default app theme to B
      if (fromCreate) {
          setTheme(R.style.AppTheme_B);

          getLayoutInflater().inflate(R.layout.content_media_device, mFrameLayout);

          //update the title bar
          setTitle(R.string.devices);

          //by default our app gets this category id set, so that favorites can be highlighted.
          CategoryTable.getFavoritesCategoryId(this);
      }

      //get the server list, and make sure servers can be pressed
      _serverListView = (ListView) findViewById(R.id.media_server_list);
      _mediaServerListAdapter = new DeviceListAdapter(this, R.layout.content_item_layout);
      _serverListView.setAdapter(_mediaServerListAdapter);

      ListView playerListView = (ListView) findViewById(R.id.media_player_list);
      _mediaPlayerListAdapter = new DeviceListAdapter(this, R.layout.content_item_layout);
      playerListView.setAdapter(_mediaPlayerListAdapter);

      //activate on click events
      _serverListView.setOnItemClickListener(onServerListViewClick);
      playerListView.setOnItemClickListener(onPlayerListViewClick);
    }

    @Override
	protected void onDestroy() {
		_log.info("onDestroy...");
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		_log.info("onRestart...");
	}

	@Override
	protected void onStart() {
		super.onStart();
		_log.info("onStart...");
	}

	@Override
	protected void onResume() {
		_log.info("onResume...");
        mNavigationView.getMenu().getItem(4).setChecked(true);

		//resume the registry if it was paused
		final Registry reg = getRegistry();
		// Resume only a registry that exists and is paused. onPause pauses it whenever it is not
		// null.
		if (reg != null && reg.isPaused()) {
			reg.resume();
			_log.info("Registry has resumed...");
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		_log.info("onPause...");
		super.onPause();

		//pause the registry while the activity is paused
		final Registry reg = getRegistry();
		// The registry stays paused while the activity is in the background until onResume resumes
		// it.
		if (reg != null) {
			reg.pause();
			_log.info("Registry has been paused...");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		_log.info("onStop...");
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_rescan) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Registry callbacks are posted to the handler, so adapter changes run there rather than on
     * the thread that reported the device.
     */
    private void deviceAdded(final Device device) {
		getHandler().post(new Runnable() {
			public void run() {
			boolean isPlayer = false;

			//get list name
			String type = device.getType().getType();
			// Only MediaServer and MediaRenderer types, compared case-insensitively, reach the
			// lists. Any other type returns early and leaves the progress dialog up.
			if (type.equalsIgnoreCase("MediaServer")) {
				_log.info("Add a media server...");
			} else if (type.equalsIgnoreCase("MediaRenderer")) {
				isPlayer = true;
				_log.info("Add a media player...");
			} else {
				//we dont have a type we want to show in our lists
				return;
			}

			clearProgressDialog();

			if (isPlayer) {
				addToMediaPlayers(device);
			} else {
				addToMediaServers(device);
				// The indeterminate progress indicator is hidden only when a server arrives, not a
				// player.
				setSupportProgressBarIndeterminateVisibility(false);
			}
			}
		});
	}

	private void addToMediaServers(final Device device) {
        DeviceViewModel dvm = new DeviceViewModel(device);

        //get index in list
		int position = _mediaServerListAdapter.getPosition(dvm);

		if (position >= 0) {
			_log.info("Device already in the server list, reset...");

			//remove at index
			_mediaServerListAdapter.remove(dvm);
			//readd at index
			_mediaServerListAdapter.insert(dvm, position);
		} else {
			_log.info("New device in the server list, add...");
			_mediaServerListAdapter.add(dvm);
		}

        //check if this is the default device, so that we get to go directly to home screen
        if (SharedApiActivity.isDefaultDevice(dvm)) {
            goHomeWithChosenServer(dvm);
        }
	}

    private void goHomeWithChosenServer (final DeviceViewModel dvm)
    {
        //set the active server for the application
        setActiveMediaServer(dvm);

        //show toast once we get in the home screen
        UiUtil.showToast(getApplicationContext(), R.string.msg_move_to_home);

        onNavBrowseClick();

        //show animations
        overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * The local player is added before any discovery and made active. A discovered renderer that
     * is the default device replaces it as active later in addToMediaPlayers.
     */
    private void addLocalPlayer() {
        DeviceViewModel localPlayer = new DeviceViewModel();
        _mediaPlayerListAdapter.add(localPlayer);

        //set local device as default player
        setActiveMediaPlayer(localPlayer);
    }

	private void addToMediaPlayers(final Device device) {
        DeviceViewModel dvm = new DeviceViewModel(device);

        int position = _mediaPlayerListAdapter.getPosition(dvm);
		// Same replace-in-place rule as the server list, based on getPosition.
		if (position >= 0) {
			_log.info("Device already in the player list, reset...");

			//remove at index
			_mediaPlayerListAdapter.remove(dvm);
			//readd at index
			_mediaPlayerListAdapter.insert(dvm, position);
		} else {
			_log.info("New device in the player list, add...");
			_mediaPlayerListAdapter.add(dvm);
		}

        //check if this is the default device
        if (SharedApiActivity.isDefaultDevice(dvm)) {
            //set the active player for the application
            setActiveMediaPlayer(dvm);
        }
	}

	private void deviceRemoved(final Device device) {
		getHandler().post(new Runnable() {
			public void run() {
			boolean isPlayer = false;

			//get list name
			final String type = device.getType().getType();
			if (type.equalsIgnoreCase("MediaServer")) {
				_log.info("Remove a media server...");
			} else if (type.equalsIgnoreCase("MediaRenderer")) {
				isPlayer = true;
				_log.info("Remove a media player...");
			} else {
				return;
			}

			if (isPlayer) {
				// A new view model is built for the removal, so it matches the listed entry only
				// through DeviceViewModel equality.
				_mediaPlayerListAdapter.remove(new DeviceViewModel(device));

			} else {
				_mediaServerListAdapter.remove(new DeviceViewModel(device));
			}
			}
		});
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected (className, service);

		_log.info("Starting UPNP Search for devices...");
		// First searches for root devices with a 5-second response window, then issues the default
		// search.
		getControlPoint().search(new RootDeviceHeader(), 5);
		getControlPoint().search();
	}

	@Override
	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		_log.info("Remote device added: " + device.getDetails().getFriendlyName());
		deviceAdded(device);
	}

	@Override
	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		_log.info("Remote device removed: " + device.getDetails().getFriendlyName());
		deviceRemoved(device);
	}

	@Override
	public void localDeviceAdded(Registry registry, LocalDevice device) {
		_log.info("Local device added: " + device.getDetails().getFriendlyName());
		deviceAdded(device);
	}

	@Override
	public void localDeviceRemoved(Registry registry, LocalDevice device) {
		_log.info("Local device removed: " + device.getDetails().getFriendlyName());
		deviceRemoved(device);
	}

}
