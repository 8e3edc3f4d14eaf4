/*
 * Stand-in for the maker's image loader library (not served). A thin wrapper over the display options of
 * the served com.nostra13.universalimageloader library.
 */
package com.calvaria.android.imageloader.core;

/**
 * How one image is shown: the placeholder for an empty URI and the memory and disk caching.
 */
public final class DisplayImageOptions {

    private final com.nostra13.universalimageloader.core.DisplayImageOptions _options;

    private DisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions options) {
        _options = options;
    }

    /** The served library's options this object stands for. */
    com.nostra13.universalimageloader.core.DisplayImageOptions unwrap() {
        return _options;
    }

    public static DisplayImageOptions createSimple() {
        return new Builder().build();
    }

    public static class Builder {

        private final com.nostra13.universalimageloader.core.DisplayImageOptions.Builder _builder =
                new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();

        public Builder showImageForEmptyUri(int imageRes) {
            _builder.showImageForEmptyUri(imageRes);
            return this;
        }

        public Builder showImageOnFail(int imageRes) {
            _builder.showImageOnFail(imageRes);
            return this;
        }

        public Builder cacheInMemory(boolean cacheInMemory) {
            _builder.cacheInMemory(cacheInMemory);
            return this;
        }

        public Builder cacheOnDisk(boolean cacheOnDisk) {
            _builder.cacheOnDisk(cacheOnDisk);
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(_builder.build());
        }
    }
}
