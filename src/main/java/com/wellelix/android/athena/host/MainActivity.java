/*
 * Builds two lists, catalog and library items, from LibraryManager and refreshes them in a
 * background pass started on every resume. The pass, serialized across instances by PASS_LOCK,
 * pulls the manifest, updates the catalog and icons, then downloads queued items one by one while
 * polling progress; after each change it posts showItems to the UI thread, which rereads both
 * lists. The volatile destroyed flag and an interrupt from onDestroy end the pass early.
 */
package com.wellelix.android.athena.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The content library: the catalog from the library manifest and the items taken into the
 * library. While it is shown it refreshes the catalog and its icons from the manifest URL and
 * downloads the queued items one after another.
 */
public class MainActivity extends Activity {
    ItemAdapter catalogAdapter = null;
    ItemAdapter libraryAdapter = null;

    private LibraryManager library = null;
    /**
     * Decoded icons keyed by icon name, so rows do not reload a bitmap from the library each time
     * they bind.
     */
    private final BitmapLruCache icons = new BitmapLruCache(64);
    /**
     * Static, so passes from a recreated activity wait for one still running in an older instance.
     */
    private static final Object PASS_LOCK = new Object();
    private Thread worker = null;
    private volatile boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Until the launcher has run, the screen closes at once and library stays null, which
        // onResume checks.
        if (!StubActivity.started) { finish(); return; }

        setTitle(getString(AppResources.StringIds.activity_title,
                getString(AppResources.StringIds.app_name), getString(AppResources.StringIds.library_title)));
        setContentView(AppResources.LayoutIds.library);
        library = LibraryManager.getInstance(this);

        catalogAdapter = new ItemAdapter();
        ListView list = (ListView) findViewById(AppResources.ViewIds.library_catalog);
        list.setAdapter(catalogAdapter);
        list.setOnItemClickListener(new CatalogItemClickListener(this));

        libraryAdapter = new ItemAdapter();
        list = (ListView) findViewById(AppResources.ViewIds.library_items);
        list.setAdapter(libraryAdapter);
        list.setOnItemClickListener(new LibraryItemClickListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (library == null) return;
        showItems();
        // each showing starts a pass (a details page may have queued an item); passes run one at a time
        worker = new Thread("LibraryRefresh") {
            @Override
            public void run() {
                synchronized (PASS_LOCK) {
                    // Rechecked inside the lock: a pass that waited behind another may belong to
                    // an activity already destroyed.
                    if (!destroyed) refresh();
                }
            }
        };
        worker.start();
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // The interrupt only matters while the pass sleeps between progress polls; it stops the
        // download and ends the pass.
        if (worker != null) worker.interrupt();
        super.onDestroy();
    }

    private void showItems() {
        catalogAdapter.setItems(library.getCatalogItems());
        libraryAdapter.setItems(library.getItems());
    }

    private void postShowItems() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) showItems();
            }
        });
    }

    /** Runs on the worker thread: catalog and icons from the manifest, then the download queue. */
    private void refresh() {
        try {
            String url = HostDatabase.getInstance(this).getProperty("library_manifest_url");
            // An empty manifest URL skips the catalog, icons and cleanup but still works the
            // download queue.
            if (url.length() > 0) {
                InputStream in = HttpConnector.getInstance(this).openConnection(url).getInputStream();
                try {
                    library.updateCatalog(new ManifestParser(in, url));
                } finally {
                    in.close();
                }
                // Each icon is fetched on its own, so one failure is logged and the rest still
                // load.
                for (String name : library.getExpiredIconNames()) {
                    try {
                        library.saveIcon(name, fetch(name));
                    } catch (Exception e) {
                        log("Icon " + name + " not loaded: " + e);
                    }
                }
                // Cleanup runs only after the new catalog and icons are stored.
                library.removeStaleIcons();
                library.deleteOrphanFiles();
                // Adapters are touched only on the UI thread, so results go back through
                // runOnUiThread.
                postShowItems();
            }

            ManifestItem item;
            while (!destroyed && (item = library.getNextQueuedItem()) != null) {
                // getNextQueuedItem carries the row id in the size field
                long id = item.getSize();
                File file = library.getItemFile(item.getName(), item.getVersion());
                file.getParentFile().mkdirs();
                LibraryDownloader downloader = new LibraryDownloader(this);
                downloader.start(item.getLink(), file.getPath());
                LibraryDownloader.DownloadStatus status;
                // Polls every 500 ms, storing progress and redrawing while the downloader reports
                // it is running.
                while ((status = downloader.getStatus()).isRunning()) {
                    library.updateProgress(id, status.getTotalBytes(), status.getDownloadedBytes());
                    postShowItems();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        downloader.stop();
                        return;
                    }
                }
                // One more store after the loop records the final byte counts.
                library.updateProgress(id, status.getTotalBytes(), status.getDownloadedBytes());
                // A failure is logged and the row's queue value set to 0 instead of -1.
                if (status.getError() == null) {
                    library.setQueue(id, -1);
                } else {
                    log("Download of " + item.getLink() + " failed: " + status.getError());
                    library.setQueue(id, 0);
                }
                postShowItems();
            }
        } catch (Exception e) {
            // Any exception outside the icon loop ends the whole pass with a single log line.
            log("Library refresh failed: " + e);
        }
    }

    private byte[] fetch(String url) throws Exception {
        InputStream in = HttpConnector.getInstance(this).openConnection(url).getInputStream();
        try {
            return Utilities.readLimited(in, 0);
        } finally {
            in.close();
        }
    }

    private void log(String message) {
        HostLogger.getInstance(this).update(Log.WARN, "Library", message);
    }

    /** Rows of catalog or library items: icon, title, author, version and label. */
    class ItemAdapter extends BaseAdapter {
        private List<ManifestItem> items = new ArrayList<ManifestItem>();

        void setItems(List<ManifestItem> items) {
            // The list is kept as given, not copied, and the views are told to rebind.
            this.items = items;
            notifyDataSetChanged();
        }

        ManifestItem getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused; only a missing one is inflated.
            if (view == null) {
                view = getLayoutInflater().inflate(AppResources.LayoutIds.library_item, parent, false);
            }
            ManifestItem item = items.get(position);
            ((TextView) view.findViewById(AppResources.ViewIds.library_item_title)).setText(item.getTitle());
            ((TextView) view.findViewById(AppResources.ViewIds.library_item_info)).setText(
                    getString(AppResources.StringIds.library_item_info, item.getAuthor(), item.getVersion(), item.getChecksum()));
            Bitmap icon = icons.get(item.getIcon());
            // Cache first, then the library's stored icon; an empty icon name skips the library
            // and falls back to the app icon.
            if (icon == null && item.getIcon().length() > 0) {
                icon = library.getIcon(item.getIcon());
                // Only found bitmaps are cached, so a missing icon is looked up again on every
                // bind.
                if (icon != null) icons.put(item.getIcon(), icon);
            }
            ImageView iconView = (ImageView) view.findViewById(AppResources.ViewIds.library_item_icon);
            if (icon != null) {
                iconView.setImageBitmap(icon);
            } else {
                iconView.setImageResource(AppResources.DrawableIds.icon);
            }
            return view;
        }
    }
}
