/*
 * Stand-in for the maker's TMDb client library (not served; no TMDb server here). It answers from the
 * small movie catalogue shipped beside it (catalogue.json, a class path resource) instead of the web
 * service: searches match titles, ids look up entries, and image URLs are built from a local base URL.
 *
 * System properties:
 *   mediahouse.tmdb.image.base  base URL of the images (default assets://tmdb/, the app's assets,
 *                               which the image loader reads; file:///some/dir/ works as well);
 *                               an image URL is base + size + "/" + path
 *   mediahouse.tmdb.catalogue   a catalogue file to read instead of the shipped one (same format)
 */
package com.calvaria.android.tmdb;

import com.calvaria.android.tmdb.model.Artwork;
import com.calvaria.android.tmdb.model.Genre;
import com.calvaria.android.tmdb.model.MovieDb;
import com.calvaria.android.tmdb.model.Person;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TheMovieDb {

    public static final String IMAGE_BASE_PROPERTY = "mediahouse.tmdb.image.base";
    public static final String CATALOGUE_PROPERTY = "mediahouse.tmdb.catalogue";
    public static final String DEFAULT_IMAGE_BASE = "assets://tmdb/";

    private static final String DEFAULT_LANGUAGE = "en";

    private final String _apiKey;
    /** Catalogue entries by movie id, in file order. */
    private final Map<Integer, JSONObject> _movies;

    /**
     * @throws MovieDbException for an empty key or an unreadable catalogue
     */
    public TheMovieDb(String apiKey) throws MovieDbException {
        if (apiKey == null || apiKey.trim().isEmpty()) {
            throw new MovieDbException("Invalid API key: empty");
        }
        _apiKey = apiKey;
        _movies = loadCatalogue();
    }

    public String getApiKey() {
        return _apiKey;
    }

    //<editor-fold desc="Movies">

    /**
     * Movies whose title (English, original or in any catalogue language) matches the query: the
     * whole normalised query inside the title, or every query word among the title's words. Case and
     * accents are ignored. A 4-digit year (1900-2099) in the query that the title lacks filters by
     * release year ("Ironwood Trail 1987"). Exact titles come first, then titles starting with the
     * query, then the rest, each by popularity. Hits are the short form in the given language
     * ("" = English). A blank query gives an empty list.
     */
    public List<MovieDb> searchMovie(String query, String language, boolean includeAdult) throws MovieDbException {
        List<MovieDb> result = new ArrayList<>();
        String q = normalise(query);
        if (q.isEmpty()) {
            return result;
        }

        final Map<MovieDb, Integer> scores = new LinkedHashMap<>();
        for (JSONObject movie : _movies.values()) {
            if (!includeAdult && movie.optBoolean("adult", false)) {
                continue;
            }
            int score = matchScore(movie, q);
            if (score > 0) {
                MovieDb mdb = toMovieDb(movie, language, false);
                scores.put(mdb, score);
                result.add(mdb);
            }
        }

        Collections.sort(result, (a, b) -> {
            int c = scores.get(b) - scores.get(a);
            return c != 0 ? c : Float.compare(b.getPopularity(), a.getPopularity());
        });
        return result;
    }

    /**
     * The full record of a movie, with title and overview in the given language where the catalogue
     * has them ("" = English).
     *
     * @throws MovieDbException for an id not in the catalogue
     */
    public MovieDb getMovieInfo(long movieId, String language) throws MovieDbException {
        return toMovieDb(findMovie(movieId), language, true);
    }

    /** Cast in billing order. */
    public List<Person> getMovieCasts(long movieId) throws MovieDbException {
        JSONArray cast = findMovie(movieId).optJSONArray("cast");
        List<Person> result = new ArrayList<>();
        for (int i = 0; cast != null && i < cast.length(); i++) {
            JSONObject c = cast.optJSONObject(i);
            Person p = new Person();
            p.setId(c.optInt("id"));
            p.setName(c.optString("name"));
            p.setCharacter(c.optString("character"));
            p.setProfilePath(c.optString("profile_path"));
            p.setOrder(c.optInt("order", i));
            result.add(p);
        }
        Collections.sort(result, (a, b) -> a.getOrder() - b.getOrder());
        return result;
    }

    /**
     * Posters with text in the given language; "" gives the default set (English or no text).
     * The list may be changed by the caller.
     */
    public List<Artwork> getMoviePosters(long movieId, String language) throws MovieDbException {
        return getArtwork(findMovie(movieId), "posters", language);
    }

    /** Backdrops, chosen by language as getMoviePosters does. */
    public List<Artwork> getMovieBackdrops(long movieId, String language) throws MovieDbException {
        return getArtwork(findMovie(movieId), "backdrops", language);
    }
    //</editor-fold>

    //<editor-fold desc="Image URLs">

    public URL createImageUrl(String imagePath, String requiredSize) throws MovieDbException {
        return createImageUrlEx(imagePath, requiredSize);
    }

    /**
     * base + size + "/" + path, for example assets://tmdb/w185/p1001_en.jpg. An empty size gives
     * "original". The URL prints as scheme://authority/path (file:///dir/x.jpg keeps its three
     * slashes), the form the image loader reads; schemes java.net does not know (assets://) are
     * accepted.
     *
     * @throws MovieDbException for an empty path or a base that makes no valid URL
     */
    public static URL createImageUrlEx(String imagePath, String requiredSize) throws MovieDbException {
        if (imagePath == null || imagePath.trim().isEmpty()) {
            throw new MovieDbException("Invalid image path: empty");
        }
        String base = System.getProperty(IMAGE_BASE_PROPERTY, DEFAULT_IMAGE_BASE);
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        String size = (requiredSize == null || requiredSize.trim().isEmpty()) ? "original" : requiredSize.trim();
        String path = imagePath.trim();
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        try {
            return new URL(null, base + size + "/" + path, IMAGE_URL_HANDLER);
        } catch (MalformedURLException e) {
            throw new MovieDbException("Failed to create image URL: " + e.getMessage(), e);
        }
    }
    //</editor-fold>

    /** Keeps "//" in the printed form and accepts any scheme; opening goes to the scheme's own handler. */
    private static final URLStreamHandler IMAGE_URL_HANDLER = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            return new URL(toExternalForm(u)).openConnection();
        }

        @Override
        protected String toExternalForm(URL u) {
            return u.getProtocol() + "://" + (u.getAuthority() == null ? "" : u.getAuthority())
                    + (u.getFile() == null ? "" : u.getFile()) + (u.getRef() == null ? "" : "#" + u.getRef());
        }
    };

    //<editor-fold desc="Catalogue">

    private JSONObject findMovie(long movieId) throws MovieDbException {
        JSONObject movie = (movieId > Integer.MAX_VALUE || movieId < Integer.MIN_VALUE) ? null : _movies.get((int) movieId);
        if (movie == null) {
            throw new MovieDbException("The resource you requested could not be found: movie " + movieId);
        }
        return movie;
    }

    private static MovieDb toMovieDb(JSONObject movie, String language, boolean full) {
        MovieDb mdb = new MovieDb();
        mdb.setId(movie.optInt("id"));
        mdb.setTitle(movie.optString("title"));
        mdb.setOverview(movie.optString("overview"));
        String lang = language == null ? "" : language.trim().toLowerCase(Locale.ENGLISH);
        JSONObject tr = movie.optJSONObject("translations");
        tr = (tr == null || lang.isEmpty() || lang.equals(DEFAULT_LANGUAGE)) ? null : tr.optJSONObject(lang);
        if (tr != null) {
            if (!tr.optString("title").isEmpty()) mdb.setTitle(tr.optString("title"));
            if (!tr.optString("overview").isEmpty()) mdb.setOverview(tr.optString("overview"));
        }
        mdb.setOriginalTitle(movie.optString("original_title"));
        mdb.setOriginalLanguage(movie.optString("original_language"));
        mdb.setReleaseDate(movie.optString("release_date"));
        mdb.setVoteAverage((float) movie.optDouble("vote_average", 0));
        mdb.setVoteCount(movie.optInt("vote_count"));
        mdb.setPopularity((float) movie.optDouble("popularity", 0));
        mdb.setAdult(movie.optBoolean("adult", false));
        mdb.setPosterPath(movie.optString("poster_path"));
        mdb.setBackdropPath(movie.optString("backdrop_path"));
        if (full) {
            mdb.setTagline(movie.optString("tagline"));
            mdb.setRuntime(movie.optInt("runtime"));
            List<Genre> genres = new ArrayList<>();
            JSONArray g = movie.optJSONArray("genres");
            for (int i = 0; g != null && i < g.length(); i++) {
                genres.add(new Genre(g.optJSONObject(i).optInt("id"), g.optJSONObject(i).optString("name")));
            }
            mdb.setGenres(genres);
        }
        return mdb;
    }

    private static List<Artwork> getArtwork(JSONObject movie, String key, String language) {
        String lang = language == null ? "" : language.trim().toLowerCase(Locale.ENGLISH);
        List<Artwork> result = new ArrayList<>();
        JSONArray images = movie.optJSONArray(key);
        for (int i = 0; images != null && i < images.length(); i++) {
            JSONObject img = images.optJSONObject(i);
            String imgLang = img.optString("language");
            boolean wanted = lang.isEmpty() ? (imgLang.isEmpty() || imgLang.equals(DEFAULT_LANGUAGE)) : imgLang.equals(lang);
            if (wanted) {
                Artwork art = new Artwork();
                art.setFilePath(img.optString("file_path"));
                art.setWidth(img.optInt("width"));
                art.setHeight(img.optInt("height"));
                art.setLanguage(imgLang);
                result.add(art);
            }
        }
        return result;
    }

    /** 3 exact title, 2 title starts with the query, 1 other match, 0 none. */
    private static int matchScore(JSONObject movie, String q) {
        List<String> titles = new ArrayList<>();
        titles.add(normalise(movie.optString("title")));
        titles.add(normalise(movie.optString("original_title")));
        JSONObject tr = movie.optJSONObject("translations");
        if (tr != null) {
            JSONArray langs = tr.names();
            for (int i = 0; langs != null && i < langs.length(); i++) {
                JSONObject t = tr.optJSONObject(langs.optString(i));
                if (t != null) titles.add(normalise(t.optString("title")));
            }
        }

        int score = bestTitleScore(titles, q);
        if (score > 0) {
            return score;
        }

        // Year words of the query filter by release year; the other words must match a title.
        String year = movie.optString("release_date");
        year = year.length() >= 4 ? year.substring(0, 4) : "";
        StringBuilder rest = new StringBuilder();
        boolean hadYear = false;
        for (String w : q.split(" ")) {
            if (w.matches("(19|20)\\d\\d")) {
                if (!w.equals(year)) return 0;
                hadYear = true;
            } else {
                rest.append(rest.length() > 0 ? " " : "").append(w);
            }
        }
        return (hadYear && rest.length() > 0) ? bestTitleScore(titles, rest.toString()) : 0;
    }

    private static int bestTitleScore(List<String> titles, String q) {
        int best = 0;
        List<String> qWords = Arrays.asList(q.split(" "));
        for (String t : titles) {
            if (t.isEmpty()) continue;
            int s = 0;
            if (t.equals(q)) s = 3;
            else if (t.startsWith(q)) s = 2;
            else if (t.contains(q) || Arrays.asList(t.split(" ")).containsAll(qWords)) s = 1;
            best = Math.max(best, s);
        }
        return best;
    }

    /** Lower case, accents removed, anything but letters and digits as single spaces. */
    private static String normalise(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return n.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{Nd}]+", " ").trim();
    }

    private static Map<Integer, JSONObject> loadCatalogue() throws MovieDbException {
        String file = System.getProperty(CATALOGUE_PROPERTY);
        try (InputStream in = (file != null && !file.isEmpty())
                ? new FileInputStream(file) : TheMovieDb.class.getResourceAsStream("catalogue.json")) {
            if (in == null) {
                throw new MovieDbException("Movie catalogue not found on the class path");
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                bytes.write(buf, 0, n);
            }
            JSONArray movies = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("movies");
            Map<Integer, JSONObject> result = new LinkedHashMap<>();
            for (int i = 0; i < movies.length(); i++) {
                JSONObject m = movies.getJSONObject(i);
                result.put(m.getInt("id"), m);
            }
            return result;
        } catch (IOException | JSONException e) {
            throw new MovieDbException("Failed to read the movie catalogue: " + e.getMessage(), e);
        }
    }
    //</editor-fold>
}
