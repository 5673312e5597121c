/*
 * Downloads remote images into an on-disk cache and decodes them on demand into soft-referenced
 * Bitmaps. downloadImage skips URLs that are already marked downloaded or already on disk. For any
 * other URL, queuePhoto registers it in queue and gives a PhotosLoader to a three-thread pool. The
 * loader writes the response body to the cache file and removes the URL from queue when it
 * finishes. getBanner decodes the cache file, reusing a cached bitmap while it is still alive and
 * not recycled. downloadedList and queue are concurrent maps shared between callers and pool
 * threads.
 */
package vn.alvirix.util.ads.utils.offline.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import vn.alvirix.util.offers.data.imageloader.FileCache;
import vn.alvirix.util.offers.helpers.DataHelper;

public class ImageHandler {
    private static ImageHandler imageHandler;
    private FileCache fileCache;
    private ExecutorService executorService;
    private ConcurrentHashMap<String, String> downloadedList;
    private ConcurrentHashMap<String, PhotoToLoad> queue;
    private ConcurrentHashMap<String, SoftReference<Bitmap>> bitmapCache;
    private ConcurrentLinkedQueue<String> bitmapID;
    private static final boolean DEBUG = false;

    /**
     * Creates the shared instance on the first call; the context passed on later calls is ignored.
     */
    public static final ImageHandler getInstance(Context context) {
        if (imageHandler == null) {
            imageHandler = new ImageHandler(context);
        }
        return imageHandler;
    }

    private ImageHandler(Context context) {
        // fileCache.getFile maps each URL to its file under this cache.
        fileCache = new FileCache(context, "data/alvirix/offline");
        // At most three downloads run at once; later submissions wait in the pool.
        executorService = Executors.newFixedThreadPool(3);
        downloadedList = new ConcurrentHashMap<String, String>();
        queue = new ConcurrentHashMap<String, PhotoToLoad>();
        bitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
        bitmapID = new ConcurrentLinkedQueue<String>();
    }

    public void downloadImage(String url) {
        if (url == null) {
            return;
        }
        // On a ConcurrentHashMap, contains tests values, not keys; it works here because each
        // value is the URL itself.
        if (downloadedList.contains(url)) {
            return;
        }
        // This is also a value test, matched through PhotoToLoad.equals, which compares url.
        if (queue.contains(new PhotoToLoad(url))) {
            return;
        }
        // A file already on disk counts as downloaded without being fetched again.
        if (hasBanner(url)) {
            downloadedList.put(url, url);
        } else {
            queuePhoto(url);
        }
    }

    private void queuePhoto(String url) {
        PhotoToLoad p = new PhotoToLoad(url);
        // putIfAbsent is atomic, so two callers racing on the same URL submit only one loader.
        if (queue.putIfAbsent(url, p) == null) {
            executorService.submit(new PhotosLoader(p));
        }
    }

    public Bitmap getBanner(String url) {
        File file = fileCache.getFile(url);
        if (file.exists()) {
            String fileName = file.getAbsolutePath();
            Bitmap bitmap;
            // Entries are keyed by absolute file path, not by URL.
            if (bitmapCache.containsKey(fileName)) {
                SoftReference<Bitmap> reference = bitmapCache.get(fileName);
                if (reference != null && reference.get() != null) {
                    bitmap = reference.get();
                    // A recycled bitmap can no longer be drawn, so its entry is dropped and the
                    // file is decoded again below.
                    if (!bitmap.isRecycled())
                        return bitmap;
                    bitmapCache.remove(fileName);
                    bitmapID.remove(fileName);
                } else
                    bitmapCache.remove(fileName);
            }
            bitmap = decodeFile(file);
            if (bitmap != null) {
                downloadedList.put(url, url);
                bitmapCache.put(fileName, new SoftReference<Bitmap>(bitmap));
                return bitmap;
            } else {
                // If decoding fails while no download for this URL is in flight, the file is
                // deleted so the next downloadImage fetches it again; a file still being written
                // is left alone.
                if (!queue.contains(new PhotoToLoad(url)))
                    file.delete();
            }
        }
        return null;
    }

    public boolean hasBanner(String url) {
        File file = fileCache.getFile(url);
        return file.exists();
    }

    /**
     * Returns null when the file cannot be opened or does not decode; exceptions are printed, not
     * thrown.
     */
    private Bitmap decodeFile(File file) {
        Bitmap bitmap = null;
        try {
            InputStream in = new FileInputStream(file);
            bitmap = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    class PhotosLoader implements Runnable {
        PhotoToLoad photoToLoad;

        PhotosLoader(PhotoToLoad photoToLoad) {
            this.photoToLoad = photoToLoad;
        }

        @Override
        public void run() {
            boolean flag = false;
            try {
                // Any exception leaves flag false, so the URL is not marked downloaded.
                flag = downloadBitmap(photoToLoad.url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (flag) {
                downloadedList.put(photoToLoad.url, photoToLoad.url);
            }
            // The URL is removed only after the outcome is recorded, so isDownloading stays true
            // until downloadedList is updated.
            queue.remove(photoToLoad.url);
        }

        private boolean downloadBitmap(String url) {
            File file = fileCache.getFile(url);
            if (file.exists())
                file.delete();
            try {
                URL imageUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
                // Connect and read limits are 30 seconds each; a timeout lands in the catch and
                // returns false.
                conn.setConnectTimeout(30000);
                conn.setReadTimeout(30000);
                conn.setInstanceFollowRedirects(true);
                InputStream is = conn.getInputStream();
                OutputStream os = new FileOutputStream(file);
                DataHelper.CopyStream(is, os);
                os.close();
                is.close();
                return true;
            } catch (Exception ex) {
                ex.printStackTrace();
                // a partial file would pass hasBanner as downloaded
                file.delete();
                return false;
            }
        }

    }

    private class PhotoToLoad {
        public String url;

        public PhotoToLoad(String u) {
            url = u;
        }

        @Override
        public boolean equals(Object o) {
            if (o != null && o instanceof Object) {
                PhotoToLoad compare = (PhotoToLoad) o;
                return this.url.equals(compare.url);
            }
            return false;
        }

    }

    /**
     * Also counts URLs that downloadImage or getBanner found already on disk.
     */
    public int countDownloaded() {
        return downloadedList.size();
    }

    public boolean isDownloading() {
        return !queue.isEmpty();
    }

    /**
     * Only the files are cleared; downloadedList and bitmapCache keep their entries.
     */
    public void clearCache() {
        fileCache.clear();
    }
}
