/*
 * Runs on a click in the about screen: dumps the host logger's items into files/logs/host.log, one
 * line per item, overwriting the last dump, then offers that file through a chooser with a content
 * URI from the FileProvider whose authority is the package name.
 */
package com.wellelix.android.athena.host;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;

import com.wellelix.android.athena.AppResources;
import com.wellelix.android.athena.agent.ItemProvider.Item;
import com.wellelix.android.athena.agent.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

/**
 * Writes the host log to a file and hands it to a mail app; the about screen deletes the file
 * when the mail app returns (request 11).
 */
class LogEmailClickListener implements View.OnClickListener {
    final AboutActivity activity;

    LogEmailClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        try {
            File file = new File(new File(activity.getFilesDir(), "logs"), "host.log");
            file.getParentFile().mkdirs();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Item[] items = HostLogger.getInstance(activity).getItems(0);
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            try {
                // The array is written from its last element to its first, so lines come out in
                // the reverse of the logger's order.
                for (int i = items.length - 1; i >= 0; --i) {
                    // The id is formatted as a date, so it must be a Date or a number of
                    // milliseconds.
                    writer.write(format.format(items[i].getId()) + " " + items[i].getKind() + " "
                            + items[i].getTitle() + ": " + items[i].getLink() + "\n");
                }
            } finally {
                writer.close();
            }
            // Recorded before sending so the about screen can find the file to delete when result
            // 11 arrives.
            activity.logFile = file;
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName(), file);
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_SUBJECT, Utilities.getAppLabel(activity) + " " + activity.getString(AppResources.StringIds.event_logs));
            send.putExtra(Intent.EXTRA_STREAM, uri);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(Intent.createChooser(send, activity.getString(AppResources.StringIds.email_logs)), 11);
        } catch (Exception e) {
            Log.d("LogEmailClickListener", "Log not sent", e);
        }
    }
}
