package com.lanvenix.http.cache;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file of the application's assets, served as {@link Data} so that the converters of server
 * answers can read it.
 */
public class AssetData extends BaseData {
    private final AssetManager assets;

    public AssetData(String fileName, Context context, String mediaType, String encoding) {
        super(mediaType);
        this.assets = context.getAssets();
        this.url = fileName;
        this.encoding = encoding;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (this.bytes != null) {
            return super.getInputStream();
        }
        return this.assets.open(this.url);
    }

    @Override
    public String toString() {
        return "AssetData [" + super.toString() + "]";
    }
}
