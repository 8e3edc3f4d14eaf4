/*
 * Shows the details of the movie held in SharedApiActivity's shared scan item: its title, genre,
 * release date, running time and rating, tagline and description, plus a poster and a backdrop
 * loaded through Universal Image Loader. fillUi reads the shared item and fills the views, and
 * setPosterView and setBackdropView build TheMovieDb image URLs and hand them to displayImage.
 * Long-clicking the poster or backdrop, or pressing the refresh button, stores the item back with
 * a search style and starts MovieSearchActivity for a result. onActivityResult uses the request
 * code to redraw the whole screen or only one image. onCreate must inflate the layout and build
 * the image options before fillUi runs.
 */
package com.calvaria.android.mediahouselib.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.calvaria.android.mediahouselib.Constants;
import com.calvaria.android.mediahouselib.MediaHubApplication;
import com.calvaria.android.mediahouselib.MovieInfoProvider;
import com.calvaria.android.mediahouselib.Prefs;
import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.moviedb.MovieSearchStyle;
import com.calvaria.android.mediahouselib.utils.UiUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class MovieInfoActivity extends ContentActivity {
	private final Logger _log = Logger.getLogger(MovieInfoActivity.class.getSimpleName());
	private ImageLoader _imgLoader;

	/**
	 * Item last read by fillUi. The click listeners act on this field, so it is null until fillUi
	 * has run, and every listener checks for that.
	 */
	private ContentViewModel _activeItem;
	/**
	 * Built once in initializeUi and passed on every image load. It always caches in memory and
	 * caches on disk only when the preference allows it.
	 */
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		_log.info("onCreate...");
		setTheme(R.style.AppTheme_NoActionBar_Overlay);
		// The theme is set before super.onCreate because Android applies a theme only to views
		// created after it is set.
		super.onCreate(savedInstanceState);

		_imgLoader = MediaHubApplication.getImageLoaderInstance(this);

		// initializeUi inflates the layout that fillUi looks up with findViewById, and it builds
		// the options that displayImage uses, so it has to run before fillUi.
		initializeUi();
		super.onMyCreate();
		fillUi();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		_log.info("onDestroy...");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		_log.info("onConfigurationChanged...");

		try {
			// Refills the views after a configuration change. Any exception is logged here instead
			// of being thrown out of the callback.
			fillUi();
		} catch (Exception e) {
			_log.error(e.getMessage(), e);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void updateNavBar() {
		RelativeLayout view = (RelativeLayout) findViewById(R.id.miLayout);
		// setSystemUiVisibility needs Honeycomb or later, so older devices and a missing layout
		// return without changes.
		if (view == null || !Constants.isHoneycombOrHigher())
			return;

		try {
			// View.VISIBLE is 0, so this is true only when no system UI flags are set. Only in
			// that case are the bars switched to low profile.
			boolean navVisible = view.getSystemUiVisibility() == View.VISIBLE;

			_log.info(String.format("Entering updateNavbar. Nav visible: %b, In MovieInfo", navVisible));
			// dim the system bars while the movie details are shown
			if (navVisible)
				view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		} catch (Exception ex) {
			_log.error(String.format("Failed to update nav bar: {%s}.", ex.getMessage()), ex);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is the MovieSearchStyle position set in
		// startMovieSearchActivityForResults. A MOVIES result redraws everything, while a POSTERS
		// or BACKDROPS result redraws only that image from the shared item. A result other than OK
		// is only logged.
		if (resultCode != RESULT_OK)
			_log.error("onActivityResult received bad results");
		else if (requestCode == MovieSearchStyle.MOVIES.getPos())
			fillUi();
		else if (requestCode == MovieSearchStyle.POSTERS.getPos())
			setPosterView(SharedApiActivity.getMovieScanItem());
		else if (requestCode == MovieSearchStyle.BACKDROPS.getPos())
			setBackdropView(SharedApiActivity.getMovieScanItem());
	}

	@Override
	public void onBackPressed() {
		_log.info("On back pressed in movie info activity");
		// Reports RESULT_OK to the caller before finishing, so a back press counts as success.
		setResult(android.app.Activity.RESULT_OK);
		finish();
	}

	private void initializeUi() {
		getLayoutInflater().inflate(R.layout.movie_info_layout, mFrameLayout);
		makeABTransparent();

		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		if (Prefs.cacheMovieInfoView())
			builder.cacheOnDisk(true);

		options = builder.build();
	}

	private void fillUi() {
		// The item is read again on every call, so changes that MovieSearchActivity made to the
		// shared item appear after a MOVIES result.
		_activeItem = SharedApiActivity.getMovieScanItem();

		ContentViewModel cvm = _activeItem;
		// Without an item or movie info, or when the provider is MediaServer, a toast is shown and
		// the views are left as they are.
		if (cvm == null ||
				cvm.MovieInfo == null ||
				cvm.MovieInfo.ProviderType == MovieInfoProvider.MediaServer) {
			UiUtil.showToast(MovieInfoActivity.this, "Lost movie details, please report how you got here.");
			return;
		}

		setPosterView(cvm);
		setBackdropView(cvm);

		getSupportActionBar().setTitle(cvm.MovieInfo.Name);
		updateNavBar();

		TextView genres = (TextView) findViewById(R.id.genres);
		TextView release = (TextView) findViewById(R.id.release);
		TextView lengthRating = (TextView) findViewById(R.id.length_rating);
		TextView tagline = (TextView) findViewById(R.id.tagline);

		TextView movieDescription = (TextView) findViewById(R.id.description);

		// Each text is set only when its source is non-empty, so the layout's own text stays
		// otherwise. For example, Runtime "120" with Stars "7.5" gives "Running Time: 120 mins,
		// Rating: 7.5". Stars are never shown when Runtime is empty.
		if (!StringUtils.isEmpty(cvm.MovieInfo.Genre))
			genres.setText(cvm.MovieInfo.Genre);

		if (!StringUtils.isEmpty(cvm.MovieInfo.ReleaseDate))
			release.setText(String.format("Release: %s", cvm.MovieInfo.ReleaseDate));

		if (!StringUtils.isEmpty(cvm.MovieInfo.Runtime))
			lengthRating.setText(String.format("Running Time: %s mins, Rating: %s", cvm.MovieInfo.Runtime, cvm.MovieInfo.Stars));

		if (!StringUtils.isEmpty(cvm.Subtitle))
			tagline.setText(cvm.Subtitle);

		if (!StringUtils.isEmpty(cvm.MovieInfo.Description))
			movieDescription.setText(cvm.MovieInfo.Description);

		Button playButton = (Button) findViewById(R.id.movie_btn_play);
		Button trailersButton = (Button) findViewById(R.id.movie_btn_trailers);
		Button actorsButton = (Button) findViewById(R.id.movie_btn_actors);
		// This button uses the movie_btn_reviews id but repeats the MOVIES search for a result.
		Button refreshButton = (Button) findViewById(R.id.movie_btn_reviews);

		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_activeItem != null)
					onMediaTap(MOVIEINFO_POSITION, _activeItem);
			}
		});

		// need implementations
		trailersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiUtil.showToast(getApplicationContext(), R.string.msg_coming_soon);
			}
		});

		actorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_activeItem != null) {
					// The actor search starts without asking for a result, so onActivityResult
					// never receives a reply from it.
					_activeItem.MovieSearchStyle = MovieSearchStyle.ACTORS;
					SharedApiActivity.setMovieScanItem(_activeItem);
					Intent movieSearchActivity = new Intent(getApplicationContext(), MovieSearchActivity.class);
					startActivity(movieSearchActivity);
				}
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_activeItem != null) {
					_activeItem.MovieSearchStyle = MovieSearchStyle.MOVIES;
					startMovieSearchActivityForResults(_activeItem);
				}
			}
		});
	}

	/**
	 * Stores the item in SharedApiActivity before launching, so the search screen can read it. The
	 * style's position becomes the request code that onActivityResult decodes. It always returns
	 * true.
	 */
	private boolean startMovieSearchActivityForResults(ContentViewModel cvm){
		SharedApiActivity.setMovieScanItem(cvm);
		Intent movieSearchActivity = new Intent(getApplicationContext(), MovieSearchActivity.class);
		startActivityForResult(movieSearchActivity, cvm.MovieSearchStyle.getPos());
		return true;
	}

	/**
	 * Returns false while no item is loaded, so the long-click is not consumed.
	 */
	protected View.OnLongClickListener backdropListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (_activeItem == null)
				return false;

			_activeItem.MovieSearchStyle = MovieSearchStyle.BACKDROPS;
			startMovieSearchActivityForResults(_activeItem);
			return true;
		}
	};

	protected View.OnLongClickListener posterListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (_activeItem == null)
				return false;

			_activeItem.MovieSearchStyle = MovieSearchStyle.POSTERS;
			startMovieSearchActivityForResults(_activeItem);
			return true;
		}
	};


	/**
	 * Falls back to the item's DefaultResource when the TMDb client is null, the path is empty, no
	 * URL is built, or an exception occurs. Otherwise the image loads asynchronously.
	 */
	private void setBackdropView(ContentViewModel cvm) {
		ImageView _backdropView = (ImageView) findViewById(R.id.backdrop);
		if (_backdropView == null)
			return;

		// The listener is attached before any loading, so a long-click still works when the image
		// falls back.
		_backdropView.setOnLongClickListener(backdropListener);

		try {
			TheMovieDb tmDb = SharedApiActivity.getTMDbAsync();
			if (tmDb == null) {
				_backdropView.setImageResource(cvm.DefaultResource);
				return;
			}

			if (!StringUtils.isEmpty(cvm.MovieInfo.BackdropPath)) {
				// The requested image size comes from a string resource.
				URL url = tmDb.createImageUrl(cvm.MovieInfo.BackdropPath, getString(R.string.size_backdrop));
				if (url == null) {
					_backdropView.setImageResource(cvm.DefaultResource);
					return;
				}

				displayImage(url.toString(), _backdropView, cvm.DefaultResource);
			} else
				_backdropView.setImageResource(cvm.DefaultResource);
		} catch (Exception ex) {
			_log.error(ex.getMessage());
			_backdropView.setImageResource(cvm.DefaultResource);
		}
	}

	/**
	 * Works like setBackdropView, using PosterPath and the poster size resource.
	 */
	private void setPosterView(ContentViewModel cvm) {
		ImageView _posterView = (ImageView) findViewById(R.id.poster);
		if (_posterView == null)
			return;

		_posterView.setOnLongClickListener(posterListener);

		try {
			TheMovieDb tmDb = SharedApiActivity.getTMDbAsync();
			if (tmDb == null) {
				_posterView.setImageResource(cvm.DefaultResource);
				return;
			}

			if (!StringUtils.isEmpty(cvm.MovieInfo.PosterPath)) {
				URL url = tmDb.createImageUrl(cvm.MovieInfo.PosterPath, getString(R.string.size_poster));
				if (url == null) {
					_posterView.setImageResource(cvm.DefaultResource);
					return;
				}

				displayImage(url.toString(), _posterView, cvm.DefaultResource);
			} else
				_posterView.setImageResource(cvm.DefaultResource);
		} catch (Exception ex) {
			_log.error(ex.getMessage());
			_posterView.setImageResource(cvm.DefaultResource);
		}
	}

	protected void displayImage(String iconUri, ImageView imageView, int defResId) {
		// Returns before the image arrives. MyListener restores the default image if the load
		// fails.
		_imgLoader.displayImage(iconUri, imageView, options, new MyListener(imageView, defResId));
	}

	/**
	 * Holds the view weakly, so a pending load does not keep the ImageView alive. Only a failed
	 * load changes the UI.
	 */
	private class MyListener implements ImageLoadingListener {
		private final WeakReference<ImageView> imageViewReference;
		private final int defResId;

		public MyListener(ImageView imageView, int resId) {
			imageViewReference = new WeakReference<>(imageView);
			defResId = resId;
		}

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			_log.info("Loading started...");
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			_log.warn("Loading failed...");
			if (imageViewReference != null) {
				// The view may already have been collected. In that case nothing is drawn.
				ImageView imageView = imageViewReference.get();
				if (imageView != null)
					imageView.setImageResource(defResId);
			}
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			_log.info("Loading complete..." + imageUri);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			_log.warn(String.format("Loading cancelled...Uri: %s", imageUri));
		}
	}

}
