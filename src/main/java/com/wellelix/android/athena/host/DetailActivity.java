package com.wellelix.android.athena.host;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.wellelix.android.athena.AppResources;

/**
 * The details of one catalog or library item (extras "name" and "version") in a dialog. A catalog
 * item can be downloaded into the library; a library item can be opened once downloaded, or removed.
 */
public class DetailActivity extends Activity implements DialogInterface.OnDismissListener {
    private LibraryManager library = null;
    private ManifestItem item = null;
    private boolean inLibrary = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!StubActivity.started) { finish(); return; }

        library = LibraryManager.getInstance(this);
        String name = getIntent().getStringExtra("name");
        String version = getIntent().getStringExtra("version");
        if (name != null && version != null) {
            item = library.getItem(name, version);
            inLibrary = (item != null);
            if (!inLibrary) item = library.getCatalogItem(name, version);
        }
        if (item == null) { finish(); return; }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.getTitle());
        builder.setMessage(getString(AppResources.StringIds.detail_text, item.getAuthor(), item.getVersion(), item.getBlurb()));
        Bitmap icon = library.getIcon(item.getIcon());
        if (icon != null) builder.setIcon(new BitmapDrawable(getResources(), icon));
        if (inLibrary) {
            builder.setPositiveButton(AppResources.StringIds.detail_open, new DetailPositiveClickListener(this));
            builder.setNegativeButton(AppResources.StringIds.detail_remove, new DetailNegativeClickListener(this));
            builder.setNeutralButton(AppResources.StringIds.button_cancel, null);
        } else {
            builder.setPositiveButton(AppResources.StringIds.detail_download, new DetailPositiveClickListener(this));
            builder.setNegativeButton(AppResources.StringIds.button_cancel, new DetailNegativeClickListener(this));
        }
        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    /** Download a catalog item; open a library item whose download has finished. */
    void onPositiveButton() {
        if (!inLibrary) {
            library.queueItem(item.getName(), item.getVersion());
        } else if (item.getInstalledSize() < 0) {
            // a ready item has queue -1, carried in the installed-size field
            Intent view = new Intent(Intent.ACTION_VIEW);
            String type = (item.getPackageName().length() > 0) ? "application/vnd.android.package-archive"
                    : (item.getType().length() > 0) ? item.getType() : "*/*";
            view.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), library.getItemFile(item.getName(), item.getVersion())), type);
            view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(view);
            } catch (Exception e) {
                Log.d("DetailActivity", "No viewer for " + type, e);
            }
        }
    }

    /** Remove a library item (and its file); a catalog item is left as it is. */
    void onNegativeButton() {
        if (inLibrary) library.removeItem(item.getName(), item.getVersion());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
