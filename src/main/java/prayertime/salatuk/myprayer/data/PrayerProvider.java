/*
 * Turns content URIs into match codes with a static UriMatcher, and every entry point passes
 * through match(), which throws on an unknown URI. query takes its table from the first path
 * segment, or from the city-with-country join. It builds its condition and arguments from the
 * remaining segments, or, for a nearest-city URI, ranks cities by distance and keeps one row. Only
 * the favourites table is writable, through insert and delete, and update always throws.
 */
package prayertime.salatuk.myprayer.data;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

import static prayertime.salatuk.myprayer.data.PrayerDbContract.*;

/**
 * Serves the bundled database through the URIs that PrayerDbContract builds. Each contract path
 * equals its table name, so the first segment of a matched URI names the table it reads.
 */
public class PrayerProvider extends ContentProvider {

    // Codes below FIRST_ITEM are lists, the others single rows.
    private static final int TABLE = 1;
    private static final int FAVORITES = 2;
    private static final int STATIC_CITY = 3;
    private static final int AZKAR_ITEMS_CHAPTER = 4;
    /**
     * FIRST_ITEM shares the value 5 with STATIC_CITY_DATE. getType therefore treats a
     * city-and-date URI as an item, and STATIC_CITY and AZKAR_ITEMS_CHAPTER as lists.
     */
    private static final int FIRST_ITEM = 5;
    private static final int STATIC_CITY_DATE = 5;
    private static final int CITY_WITH_COUNTRY = 6;
    private static final int CITY_NEAREST = 7;
    private static final int FAVORITE_ID = 8;

    /**
     * Cities with their country's columns; the subquery keeps _id unambiguous.
     */
    private static final String CITY_COUNTRY_TABLES = PATH_CITY + " LEFT JOIN (SELECT country_code, "
            + "country_name, country_continent, country_language FROM " + PATH_COUNTRY + ") USING (country_code)";

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // One code serves all eight tables because query reads the table from the path, not from
        // the code.
        String[] tables = {PATH_STATIC_PRAYER, PATH_CITY, PATH_COUNTRY, PATH_AZKAR_ITEMS,
                PATH_AZKAR_REFERENCES, PATH_AZKAR_CHAPTERS, PATH_AZKAR_CATEGORIES, PATH_NAMES};
        for (String table : tables) {
            sUriMatcher.addURI(CONTENT_AUTHORITY, table, TABLE);
        }
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_AZKAR_FAVORITES, FAVORITES);
        // "*" matches any one segment of text, while "#" matches only digits. So
        // static_prayer/<city> is STATIC_CITY and static_prayer/<city>/<date> is STATIC_CITY_DATE.
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_STATIC_PRAYER + "/*", STATIC_CITY);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_STATIC_PRAYER + "/*/*", STATIC_CITY_DATE);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CITY + "/*", CITY_WITH_COUNTRY);
        // The two segments after city carry the latitude and longitude that CityEntry reads back
        // in query.
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_CITY + "/*/*", CITY_NEAREST);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_AZKAR_ITEMS + "/#", AZKAR_ITEMS_CHAPTER);
        sUriMatcher.addURI(CONTENT_AUTHORITY, PATH_AZKAR_FAVORITES + "/#", FAVORITE_ID);
    }

    private PrayerDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // SQLiteOpenHelper opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so creation here stays cheap.
        mDbHelper = new PrayerDbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        // Only city/<name> swaps in the join string. For example, static_prayer/<city>/<date>
        // reads the static_prayer table.
        String table = match == CITY_WITH_COUNTRY ? CITY_COUNTRY_TABLES : uri.getPathSegments().get(0);
        String[] args;
        String limit = null;
        if (match == CITY_NEAREST) {
            // Squared distance in degrees ranks the cities; its arguments follow the caller's.
            String latitude = String.valueOf(CityEntry.getLatitudeFromUri(uri));
            String longitude = String.valueOf(CityEntry.getLongitudeFromUri(uri));
            // The caller's sortOrder is replaced. SQLite binds "?" in statement order, selection
            // first, so selection "country_code = ?" with args {"EG"} becomes {"EG", lat, lat,
            // lng, lng}.
            sortOrder = "(latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?)";
            args = concat(selectionArgs, new String[]{latitude, latitude, longitude, longitude});
            limit = "1";
        } else {
            args = uriArgs(uri, selectionArgs);
            // The nearest-city branch leaves the caller's selection as it is, because its segments
            // are coordinates and not a condition.
            selection = where(match, selection);
        }
        Cursor cursor = mDbHelper.getReadableDatabase()
                .query(table, projection, selection, args, null, null, sortOrder, limit);
        // Cursors on this URI learn of the notifyChange calls made by insert and delete.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Equals the contract's CONTENT_TYPE or CONTENT_ITEM_TYPE of the path's entry.
        String base = match(uri) < FIRST_ITEM
                ? ContentResolver.CURSOR_DIR_BASE_TYPE : ContentResolver.CURSOR_ITEM_BASE_TYPE;
        // For example, azkar_favorites/7 gives
        // vnd.android.cursor.item/<authority>/azkar_favorites.
        return base + "/" + CONTENT_AUTHORITY + "/" + uri.getPathSegments().get(0);
    }

    /**
     * Adds a favourite chapter.
     * @return AzkarFavoritesEntry.buildFavoriteAzkarsUri of the new row
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (match(uri) != FAVORITES) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        long id = mDbHelper.getWritableDatabase().insert(AzkarFavoritesEntry.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        if (id < 0) {
            throw new SQLException("Failed to insert into " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return AzkarFavoritesEntry.buildFavoriteAzkarsUri(id);
    }

    /**
     * Deletes favourites: the one row of azkar_favorites/id, or those of the selection.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        if (match != FAVORITES && match != FAVORITE_ID) {
            throw new UnsupportedOperationException("Cannot delete from " + uri);
        }
        // For azkar_favorites/5 with selection "x = ?", the condition is "_id = ? AND (x = ?)"
        // with args {"5", …}. On the list URI a null selection passes through, and a null where
        // clause deletes every row.
        int rows = mDbHelper.getWritableDatabase().delete(AzkarFavoritesEntry.TABLE_NAME,
                where(match, selection), uriArgs(uri, selectionArgs));
        // Observers are woken only when a row actually went.
        if (rows > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only uri " + uri);
    }

    private static int match(Uri uri) {
        int match = sUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new UnsupportedOperationException("Unknown uri " + uri);
        }
        return match;
    }

    /**
     * The condition that the URI's segments after the table stand for, joined with the caller's.
     */
    private static String where(int match, String selection) {
        String condition;
        switch (match) {
            // The two placeholders take the city then the date, the same order in which uriArgs
            // lists the segments.
            case STATIC_CITY_DATE:
                condition = StaticPrayerEntry.COLUMN_CITY + " = ? AND " + StaticPrayerEntry.COLUMN_DATE + " = ?";
                break;
            case STATIC_CITY:
            case CITY_WITH_COUNTRY:
                // The literal column name city serves both the static table and the joined city
                // table.
                condition = "city = ?";
                break;
            case AZKAR_ITEMS_CHAPTER:
                condition = AzkarItemsEntry.COLUMN_CHAPTER_ID + " = ?";
                break;
            case FAVORITE_ID:
                condition = AzkarFavoritesEntry._ID + " = ?";
                break;
            default:
                // List codes have no segments to bind, so the caller's selection stands alone.
                return selection;
        }
        // The parentheses keep an OR in the caller's selection inside the AND. For example, "city
        // = ? AND (a = 1 OR b = 2)".
        return TextUtils.isEmpty(selection) ? condition : condition + " AND (" + selection + ")";
    }

    /**
     * The URI's segments after the table, which where() binds, followed by the caller's arguments.
     */
    private static String[] uriArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        // subList(1, …) drops the table segment. azkar_items/12 with null args gives {"12"}, and a
        // bare table URI gives an empty array.
        return concat(segments.subList(1, segments.size()).toArray(new String[0]), selectionArgs);
    }

    private static String[] concat(String[] first, String[] second) {
        // When either array is null the other is returned as it is, so both null gives null.
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        String[] all = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }
}
