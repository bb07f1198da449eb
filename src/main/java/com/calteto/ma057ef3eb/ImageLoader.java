package com.calteto.ma057ef3eb;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from URLs in list rows: from the cache at once, or else the stub image until the
 * download, done in the background, is set on the main thread.
 */
public class ImageLoader {

    private final MemoryCache memoryCache = new MemoryCache();
    /** The URL each view wants now; a recycled row may have asked for another since. */
    private final Map<ImageView, String> imageViews =
            Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    private final ExecutorService executorService = Executors.newFixedThreadPool(3);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void DisplayImage(final String url, final ImageView imageView, int stubId) {
        imageViews.put(imageView, url);
        Bitmap bitmap = memoryCache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(stubId);
        // An empty URL (history rows of a stream that isn't live) keeps the stub.
        if (url == null || url.isEmpty()) {
            return;
        }
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                final Bitmap downloaded;
                try (InputStream input = new URL(url).openStream()) {
                    downloaded = BitmapFactory.decodeStream(input);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                if (downloaded == null) {
                    return;
                }
                memoryCache.put(url, downloaded);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (url.equals(imageViews.get(imageView))) {
                            imageView.setImageBitmap(downloaded);
                        }
                    }
                });
            }
        });
    }

    public void clearCache() {
        memoryCache.clear();
    }
}
