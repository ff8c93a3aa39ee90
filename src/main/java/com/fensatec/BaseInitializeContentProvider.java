/*
 * Provides a content provider that stores and serves no data. Creation only logs and reports
 * success. Query, type lookup and insert return null. Delete and update report zero rows changed.
 */
package com.fensatec;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fensatec.logger.FNLogger;
import com.fensatec.logger.IFNLogger;

@Keep
public class BaseInitializeContentProvider extends ContentProvider {

    protected IFNLogger logger = FNLogger.getLogger(this.getClass());

    @Override
    public boolean onCreate() {
        logger.debug("onCreate");
        // Returning true tells the system the provider loaded successfully.
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull final Uri uri, @Nullable final String[] projection,
                        @Nullable final String selection, @Nullable final String[] selectionArgs,
                        @Nullable final String sortOrder) {
        return null;
    }

    @Override
    @Nullable
    public String getType(@NonNull final Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull final Uri uri, @Nullable final ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull final Uri uri, @Nullable final String selection,
                      @Nullable final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull final Uri uri, @Nullable final ContentValues values,
                      @Nullable final String selection, @Nullable final String[] selectionArgs) {
        return 0;
    }
}
