package com.calvaria.android.mediahouselib.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.view.View;

import com.calvaria.android.mediahouselib.Prefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Turns an image into a layout background: either a blurred copy of the image, or a gradient of
 * the image's main colours. The colour preferences (Prefs.color*) decide how many colours are
 * taken, how far apart they must be, how much they are darkened, their order and the gradient
 * type. Every method takes one or two views; a null view is skipped.
 */
public class ImageUtil {
    
    private static final Logger _log               = Logger.getLogger(ImageUtil.class.getSimpleName());
    
    /** Longest side of the copy that is blurred; the background is stretched, so small is fine. */
    private static final int    BLUR_SIZE          = 120;
    private static final int    BLUR_RADIUS        = 6;
    private static final int    BLUR_PASSES        = 3;
    /** Longest side of the copy whose colours are counted. */
    private static final int    SAMPLE_SIZE        = 48;
    private static final float  DARKEN_STEP        = 0.2f;
    private static final float  DARKEN_MIN         = 0.2f;
    private static final float  DEFAULT_RADIUS     = 600f;
    
    private ImageUtil() {
        
    }
    
    /**
     * Blurs the bitmap and puts it as background of both layouts, darkened by Prefs.darkColors().
     */
    public static void stackBlurToLayout(View layout, View otherLayout, Bitmap bitmap) {
        
        if (bitmap == null || bitmap.isRecycled()) {
            _log.warn("stackBlurToLayout: no bitmap");
            return;
        }
        try {
            Bitmap small = scaleDown(bitmap, BLUR_SIZE);
            int w = small.getWidth();
            int h = small.getHeight();
            int[] pixels = new int[w * h];
            small.getPixels(pixels, 0, w, 0, 0, w, h);
            
            for (int i = 0; i < BLUR_PASSES; i++) {
                boxBlur(pixels, w, h, BLUR_RADIUS);
            }
            float factor = darkenFactor();
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = darken(pixels[i], factor);
            }
            
            Bitmap blurred = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
            if (layout != null) {
                setBackground(layout, new BitmapDrawable(layout.getResources(), blurred));
            }
            if (otherLayout != null) {
                setBackground(otherLayout, new BitmapDrawable(otherLayout.getResources(), blurred));
            }
        }
        catch (Exception ex) {
            _log.error("stackBlurToLayout failed: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Takes the most frequent colours of the bitmap that are at least Prefs.colorSeparation()
     * apart (up to Prefs.colorSamples() of them), darkens, orders them by Prefs.colorSortBehavior()
     * and sets a gradient of Prefs.colorGradient() type as background of both layouts.
     */
    public static void extractImageColorsToLayout(View layout, View otherLayout, Bitmap bitmap) {
        
        if (bitmap == null || bitmap.isRecycled()) {
            _log.warn("extractImageColorsToLayout: no bitmap");
            return;
        }
        try {
            int[] colors = extractColors(bitmap, Prefs.colorSamples(), Prefs.colorSeparation());
            float factor = darkenFactor();
            for (int i = 0; i < colors.length; i++) {
                colors[i] = darken(colors[i], factor);
            }
            sortColors(colors, Prefs.colorSortBehavior());
            
            String gradient = Prefs.colorGradient();
            if (layout != null) {
                setBackground(layout, makeGradient(colors, gradient, layout));
            }
            if (otherLayout != null) {
                setBackground(otherLayout, makeGradient(colors, gradient, otherLayout));
            }
        }
        catch (Exception ex) {
            _log.error("extractImageColorsToLayout failed: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Most frequent colours first; always returns at least two colours (a single colour is
     * repeated) so a gradient can be built.
     */
    static int[] extractColors(Bitmap bitmap, int samples, int separation) {
        
        if (samples < 1) {
            samples = 1;
        }
        Bitmap small = scaleDown(bitmap, SAMPLE_SIZE);
        int w = small.getWidth();
        int h = small.getHeight();
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        
        // Buckets of 16 levels per channel; each bucket keeps the sum of its pixels for its mean
        Map<Integer, long[]> buckets = new HashMap<Integer, long[]>();
        for (int p : pixels) {
            if (Color.alpha(p) < 128) {
                continue;
            }
            int r = Color.red(p), g = Color.green(p), b = Color.blue(p);
            int key = ((r >> 4) << 8) | ((g >> 4) << 4) | (b >> 4);
            long[] acc = buckets.get(key);
            if (acc == null) {
                acc = new long[4];
                buckets.put(key, acc);
            }
            acc[0]++;
            acc[1] += r;
            acc[2] += g;
            acc[3] += b;
        }
        
        List<long[]> ordered = new ArrayList<long[]>(buckets.values());
        Collections.sort(ordered, new Comparator<long[]>() {
            
            @Override
            public int compare(long[] a, long[] b) {
                
                return (a[0] == b[0]) ? 0 : (a[0] > b[0] ? -1 : 1);
            }
        });
        
        List<Integer> chosen = new ArrayList<Integer>();
        for (long[] acc : ordered) {
            int c = Color.rgb((int) (acc[1] / acc[0]), (int) (acc[2] / acc[0]), (int) (acc[3] / acc[0]));
            boolean farEnough = true;
            for (int other : chosen) {
                if (distance(c, other) < separation) {
                    farEnough = false;
                    break;
                }
            }
            if (farEnough) {
                chosen.add(c);
                if (chosen.size() >= samples) {
                    break;
                }
            }
        }
        
        if (chosen.isEmpty()) {
            chosen.add(Color.BLACK);
        }
        if (chosen.size() == 1) {
            chosen.add(chosen.get(0));
        }
        int[] result = new int[chosen.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = chosen.get(i);
        }
        return result;
    }
    
    private static Drawable makeGradient(int[] colors, String gradient, View view) {
        
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        if (Prefs.VAL_SWEEP.equals(gradient)) {
            gd.setGradientType(GradientDrawable.SWEEP_GRADIENT);
        }
        else if (Prefs.VAL_RADIAL.equals(gradient)) {
            gd.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            float radius = Math.max(view.getWidth(), view.getHeight()) * 0.75f;
            gd.setGradientRadius(radius > 0 ? radius : DEFAULT_RADIUS);
        }
        else {
            gd.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        }
        return gd;
    }
    
    private static void sortColors(int[] colors, String behavior) {
        
        final int direction;
        if (Prefs.VAL_SORT_DARK_TO_LIGHT.equals(behavior)) {
            direction = 1;
        }
        else if (Prefs.VAL_SORT_LIGHT_TO_DARK.equals(behavior)) {
            direction = -1;
        }
        else {
            return; // as found: most frequent first
        }
        List<Integer> list = new ArrayList<Integer>();
        for (int c : colors) {
            list.add(c);
        }
        Collections.sort(list, new Comparator<Integer>() {
            
            @Override
            public int compare(Integer a, Integer b) {
                
                return direction * Double.compare(luminance(a), luminance(b));
            }
        });
        for (int i = 0; i < colors.length; i++) {
            colors[i] = list.get(i);
        }
    }
    
    /**
     * Prefs.darkColors() is the darkening level: 0 keeps the colours, each level takes 20% more
     * brightness away (never below 20%).
     */
    private static float darkenFactor() {
        
        int level = Prefs.darkColors();
        if (level < 0) {
            level = 0;
        }
        return Math.max(DARKEN_MIN, 1.0f - DARKEN_STEP * level);
    }
    
    private static int darken(int color, float factor) {
        
        return Color.rgb((int) (Color.red(color) * factor), (int) (Color.green(color) * factor), (int) (Color.blue(color) * factor));
    }
    
    private static double luminance(int color) {
        
        return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
    }
    
    private static double distance(int a, int b) {
        
        int dr = Color.red(a) - Color.red(b);
        int dg = Color.green(a) - Color.green(b);
        int db = Color.blue(a) - Color.blue(b);
        return Math.sqrt(dr * dr + dg * dg + db * db);
    }
    
    private static Bitmap scaleDown(Bitmap bitmap, int maxSide) {
        
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longest = Math.max(w, h);
        if (longest <= maxSide) {
            return bitmap;
        }
        float scale = (float) maxSide / longest;
        int nw = Math.max(1, Math.round(w * scale));
        int nh = Math.max(1, Math.round(h * scale));
        return Bitmap.createScaledBitmap(bitmap, nw, nh, true);
    }
    
    /**
     * One horizontal and one vertical pass of a running-sum box blur, in place. Three passes come
     * close to a Gaussian blur.
     */
    private static void boxBlur(int[] pixels, int w, int h, int radius) {
        
        int[] tmp = new int[pixels.length];
        blurLine(pixels, tmp, w, h, radius, true);
        blurLine(tmp, pixels, w, h, radius, false);
    }
    
    private static void blurLine(int[] src, int[] dst, int w, int h, int radius, boolean horizontal) {
        
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int sumR = 0, sumG = 0, sumB = 0;
            // Edge pixels are repeated outside the image
            for (int k = -radius; k <= radius; k++) {
                int p = src[index(line, clamp(k, length), w, horizontal)];
                sumR += Color.red(p);
                sumG += Color.green(p);
                sumB += Color.blue(p);
            }
            for (int pos = 0; pos < length; pos++) {
                dst[index(line, pos, w, horizontal)] = Color.rgb(sumR / window, sumG / window, sumB / window);
                int out = src[index(line, clamp(pos - radius, length), w, horizontal)];
                int in = src[index(line, clamp(pos + radius + 1, length), w, horizontal)];
                sumR += Color.red(in) - Color.red(out);
                sumG += Color.green(in) - Color.green(out);
                sumB += Color.blue(in) - Color.blue(out);
            }
        }
    }
    
    private static int index(int line, int pos, int w, boolean horizontal) {
        
        return horizontal ? line * w + pos : pos * w + line;
    }
    
    private static int clamp(int pos, int length) {
        
        return (pos < 0) ? 0 : (pos >= length ? length - 1 : pos);
    }
    
    private static void setBackground(View view, Drawable drawable) {
        
        ViewCompat.setBackground(view, drawable);
    }
}
