/*
 * Looks up the stored files for the given zzOwner and zzId through HistoryHandler, turns each path
 * into a file Uri, and broadcasts one shared-photo intent per Uri, flagged as coming from this
 * app. Returns the number of broadcasts, or 0 when the query yields no rows. The cursor is closed
 * before any broadcast is sent.
 */
package com.motorola.zap;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.zap.provider.HistoryHandler;
import com.motorola.zap.provider.TCH;

import java.io.File;
import java.util.ArrayList;

public class MultiSendHandler {
    public static int send(String zzOwner, String zzId) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Cursor cursor = null;
        try {
            HistoryHandler historyHandler = new HistoryHandler();
            cursor = historyHandler.getAllFiles(zzOwner, zzId);
            if (cursor.getCount() == 0) {
                return 0;
            }

            while (cursor.moveToNext()) {
                Uri uri = Uri.fromFile(new File(TCH.getFilePath(cursor)));
                uris.add(uri);
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (Uri uri : uris) {
            Intent i = new Intent("com.motorola.gs.ACTION_GS_GALLERY_PHOTO_SHARED");
            i.putExtra("com.motorola.gs.EXTRA_GS_GALLERY_PHOTO_SHARED", uri.toString());
            i.putExtra("com.motorola.gs.EVENT_ORIGIN_ZAP_APP", true);
            App.getContext().sendBroadcast(i);
        }

        return uris.size();
    }
}
