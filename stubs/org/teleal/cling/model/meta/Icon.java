/* Stand-in for the Cling UPnP library: an in-process replacement of the API this project calls, not the real library. */
package org.teleal.cling.model.meta;

import java.net.URI;

/**
 * A device icon (the stand-in devices have none).
 */
public class Icon {

    private final String mimeType;
    private final int width;
    private final int height;
    private final int depth;
    private final URI uri;

    public Icon(String mimeType, int width, int height, int depth, URI uri) {
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.depth = depth;
        this.uri = uri;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public URI getUri() {
        return uri;
    }
}
