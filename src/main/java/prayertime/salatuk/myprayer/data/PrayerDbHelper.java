/*
 * Opens the prebuilt MyPrayersDb.db asset database at version 2 through SQLiteAssetHelper.
 * setForcedUpgrade replaces older installed copies with the asset copy instead of running upgrade
 * scripts.
 */
package prayertime.salatuk.myprayer.data;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class PrayerDbHelper extends SQLiteAssetHelper {
    private static final String DATABASE_NAME = "MyPrayersDb.db";
    private static final int DATABASE_VERSION = 2;

    public PrayerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        setForcedUpgrade(DATABASE_VERSION);
    }
}
