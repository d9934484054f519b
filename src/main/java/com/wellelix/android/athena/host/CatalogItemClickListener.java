package com.wellelix.android.athena.host;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * CatalogItemClickListener handles catalog item click events.
 */
class CatalogItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Held to reach the catalog adapter and to start the details activity.
     */
    final MainActivity activity;

    CatalogItemClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Get the selected item
        ManifestItem item = this.activity.catalogAdapter.getItemAt(position);
        // Set the package name to open in the details page
        Intent intent = new Intent(this.activity, DetailActivity.class);
        // Name and version together form the key LibraryManager uses to find a catalog item, so
        // both are passed to the details page.
        intent.putExtra("name", item.getName());
        intent.putExtra("version", item.getVersion());
        // Start a new Activity to show the selected item details.
        this.activity.startActivity(intent);
    }
}
