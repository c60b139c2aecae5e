package com.activeandroid.content;

import android.net.Uri;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * Stand-in for the ActiveAndroid ORM's content provider (no registry serves it). Only the URI of a
 * table or row is built here, for ContentResolver change notifications:
 * content://&lt;package name&gt;/&lt;table name in lower case&gt;[/&lt;id&gt;].
 */
public final class ContentProvider {

    private ContentProvider() {
    }

    public static Uri createUri(Class<? extends Model> type, Long id) {
        Uri.Builder builder = new Uri.Builder()
                .scheme("content")
                .authority(Cache.getContext().getPackageName())
                .appendPath(Cache.getTableInfo(type).getTableName().toLowerCase());
        if (id != null) {
            builder.appendPath(id.toString());
        }
        return builder.build();
    }
}
