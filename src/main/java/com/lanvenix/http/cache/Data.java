package com.lanvenix.http.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * A body handed to a converter: a server answer, a cached answer or a local asset.
 */
public interface Data {

    /**
     * Opens the content, already unpacked if it was sent compressed.
     */
    InputStream getInputStream() throws IOException;

    /**
     * Returns the whole content, read once and kept.
     */
    byte[] getBytes() throws IOException;

    /**
     * Returns the character encoding of the content.
     */
    String getEncoding();
}
