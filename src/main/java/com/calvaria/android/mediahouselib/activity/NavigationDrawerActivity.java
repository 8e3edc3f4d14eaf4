/*
 * Base activity that gives subclasses a toolbar, a navigation drawer and the routing of drawer
 * menu choices to other screens. initUi builds the layout and ties the toolbar to the drawer
 * through an ActionBarDrawerToggle. Menu selections come to onNavigationItemSelected, which starts
 * the matching activity and closes the drawer. Subclasses can call makeABTransparent to turn the
 * toolbar button into an up button, whose clicks then finish the screen. They can also call
 * updateNavHeader to set the drawer header.
 */
package com.calvaria.android.mediahouselib.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.DeviceViewModel;

import org.apache.log4j.Logger;

public class NavigationDrawerActivity extends BaseUPnPActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    private final Logger _log = Logger.getLogger(NavigationDrawerActivity.class.getSimpleName());

    protected Toolbar mToolbar;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected FrameLayout mFrameLayout;
    protected NavigationView mNavigationView;
    private DrawerLayout mDrawerLayout;
    private TextView _navHeaderTitle;
    private ImageView _navHeaderImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initUi();
    }

    private void initUi() {

        // Inflate the main layout.
        setContentView(R.layout.activity_main);

        // Initialize the `Toolbar`.
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // Frame that holds the content.
        mFrameLayout = (FrameLayout)findViewById(R.id.content_frame);

        // `DrawerLayout` - Initialize the parent layout for the `Navigation Drawer`.
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);

        // Toggle that ties the `Toolbar` to the drawer.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);

        // Register the toggle as drawer listener and sync its state.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        // Initialize the `NavigationView`.
        mNavigationView = (NavigationView)findViewById(R.id.nav_view);
        mNavigationView.setNavigationItemSelectedListener(this);

        // Navigation button clicks are sent to onClick, which acts only when the drawer indicator
        // is off.
        mDrawerToggle.setToolbarNavigationClickListener(this);
    }

    @Override
    public void onBackPressed()
    {
        // Close the `Drawer` if it is open. If it is already closed, the user
        // must be navigated to the previous page.

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
        {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        // An item id that matches none of the branches does nothing, but the drawer still closes.
        // Exit returns early and leaves the drawer open while leaving for the device screen.
        int menuOption = item.getItemId();
        if (menuOption == R.id.nav_browse)
            onNavBrowseClick();
        else if(menuOption == R.id.nav_movies)
            onNavMoviesClick();
        else if(menuOption == R.id.nav_playlists)
            onNavPlaylistsClick();
        else if(menuOption == R.id.nav_favorites)
            onNavFavoritesClick();
        else if(menuOption == R.id.nav_players)
            onNavDevicesClick();
        else if(menuOption == R.id.nav_settings)
            startActivity(new Intent(this, PrefsActivity.class));
        else if(menuOption == R.id.nav_exit)
        {
            SharedApiActivity.goDevice(this, true);
            return true;
        }

        // Looks up the same drawer view that mDrawerLayout already holds.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    @Override
    public void onClick(View v)
    {
        // With the indicator on, the toggle opens and closes the drawer itself. With it off, as
        // after makeABTransparent, the button acts as up and closes this screen.
        if (!mDrawerToggle.isDrawerIndicatorEnabled())
        {
            finish();
        }
    }

    /**
     * Replaces the drawer icon with an up arrow and gives the action bar a translucent background,
     * so onClick now finishes the activity.
     */
    protected void makeABTransparent()
    {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        final ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.transluscent_film));
        }
    }

    protected void onNavBrowseClick()
    {
        _log.info("Browse content was clicked.");
        DeviceViewModel activeDvm = getActiveMediaServer();
        // Without an active media server there is nothing to browse, so the user is sent to the
        // device list instead.
        if (activeDvm == null)
        {
            UiUtil.showToast(getApplicationContext(), R.string.msg_no_active_device);
            onNavDevicesClick();
        }
        else {
            SharedApiActivity.goBrowse(this);
        }
    }

    protected void onNavMoviesClick()
    {
        _log.info("Movies is clicked from navigation drawer");
        Intent intent = new Intent(getApplicationContext(), MovieContentActivity.class);
        // The movie and favorite screens both receive SPECIAL_CONTAINER as their container id.
        intent.putExtra(SharedApiActivity.CONTAINER_ID, SharedApiActivity.SPECIAL_CONTAINER);
        startActivity(intent);
    }

    public void onNavPlaylistsClick() {
        _log.info("Playlists is clicked from navigation drawer");
        Intent intent = new Intent(getApplicationContext(), PlaylistCategoryActivity.class);
        startActivity(intent);
    }

    public void onNavFavoritesClick() {
        _log.info("Favorites is clicked from navigation drawer");
        Intent intent = new Intent(getApplicationContext(), FavoritesContentActivity.class);
        intent.putExtra(SharedApiActivity.CONTAINER_ID, SharedApiActivity.SPECIAL_CONTAINER);
        startActivity(intent);
    }

    public void onNavDevicesClick(){
        _log.info("Devices is clicked from navigation drawer");
        Intent intent = new Intent(getApplicationContext(), MediaDeviceActivity.class);
        // CLEAR_TOP closes any activities above an existing device screen in the task instead of
        // stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * The header views are looked up on first use and cached. If the header is not inflated yet,
     * the lookup fails, a warning is logged and the next call tries again. A null or blank icon
     * URI leaves the current image as it is.
     */
    protected void updateNavHeader(final String title, final String iconUri) {
        if (_navHeaderTitle == null || _navHeaderImage == null)
        {
            _navHeaderImage = (ImageView)findViewById(R.id.nav_header_icon);
            _navHeaderTitle = (TextView)findViewById(R.id.nav_header_title);
            if (_navHeaderTitle == null || _navHeaderImage == null)
            {
                _log.warn("Will not be setting up navigation header for title " + title);
                return;
            }
        }
        _navHeaderTitle.setText(title);
        if (iconUri != null && !iconUri.trim().isEmpty())
        {
            _navHeaderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            MediaHubApplication.getImageLoaderInstance(this)
                    .displayImage(iconUri, _navHeaderImage);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        int drawable_color = getResources().getColor(R.color.colorIcons);
        for(int i = 0; i < menu.size(); i++){
            Drawable drawable = menu.getItem(i).getIcon();
            if(drawable != null){
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other uses of the same drawable.
                drawable.mutate();
                drawable.setColorFilter(drawable_color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }
}
