/*
 * Defines the names that a content provider and its callers share for the app's SQLite data: one
 * authority, a path per table, and for each table a content URI, list and item MIME types, a table
 * name and column names. Each nested class covers one table and inherits _ID and _COUNT from
 * BaseColumns. The static helpers build URIs by appending path segments to a table's content URI
 * and read them back by segment index. Index 0 is always the table path, so a parser only works on
 * a URI built by the matching builder.
 */
package prayertime.salatuk.myprayer.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class PrayerDbContract {

    /**
     * Every content URI here uses this authority, so they all resolve to whichever provider is
     * registered under it.
     */
    public static final String CONTENT_AUTHORITY = "prayertime.salatuk.myprayer";
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);
    /**
     * Each path constant is the first segment of its table's CONTENT_URI and is the same string as
     * that table's TABLE_NAME.
     */
    public static final String PATH_CITY = "cities";
    public static final String PATH_COUNTRY = "countries";
    public static final String PATH_STATIC_PRAYER = "staticprayertimes";
    public static final String PATH_AZKAR_ITEMS = "azkar_items";
    public static final String PATH_AZKAR_REFERENCES = "azkar_references";
    public static final String PATH_AZKAR_CHAPTERS = "azkar_chapters";
    public static final String PATH_AZKAR_CATEGORIES = "azkar_categories";
    public static final String PATH_AZKAR_FAVORITES = "azkar_favorites";
    public static final String PATH_NAMES = "names";

    static public class StaticPrayerEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_STATIC_PRAYER).build();

        /**
         * The directory type describes a cursor over many rows and the item type a single row;
         * both end with authority and path, as in
         * vnd.android.cursor.dir/prayertime.salatuk.myprayer/staticprayertimes.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STATIC_PRAYER;
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_STATIC_PRAYER;

        public static final String TABLE_NAME = "staticprayertimes";

        public static final String COLUMN_CITY = "city";
        public static final String COLUMN_DATE = "date";
        public static final String COLUMN_FAJR = "fajr";
        public static final String COLUMN_SUNRISE = "sunrise";
        public static final String COLUMN_DHUHR = "dhuhr";
        public static final String COLUMN_ASR = "asr";
        public static final String COLUMN_MAGHRIB = "maghrib";
        public static final String COLUMN_ISHA = "isha";


        /**
         * Produces the segments [staticprayertimes, city]; the Uri builder encodes spaces or
         * reserved characters in the city string.
         */
        public static Uri buildStaticPrayerWithCity(String city) {
            return CONTENT_URI.buildUpon().appendPath(city).build();
        }

        /**
         * For city c and date d the segments are [staticprayertimes, c, d], so getCityFromUri
         * reads c at index 1 and getDateFromUri reads d at index 2.
         */
        public static Uri buildStaticPrayerCityWithDate(String city, String date) {
            return CONTENT_URI.buildUpon().appendPath(city).appendPath(date).build();
        }

        /**
         * Throws IndexOutOfBoundsException when nothing follows the table path, for example on
         * CONTENT_URI itself.
         */
        public static String getCityFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Needs the three-segment form from buildStaticPrayerCityWithDate; a URI holding only a
         * city throws IndexOutOfBoundsException here.
         */
        public static String getDateFromUri(Uri uri) {
            return uri.getPathSegments().get(2);
        }

    }

    static public class CityEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_CITY).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CITY;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_CITY;

        public static final String TABLE_NAME = "cities";

        public static final String COLUMN_CITY_NAME = "city";
        public static final String COLUMN_CITY_LATITUDE = "latitude";
        public static final String COLUMN_CITY_LONGITUDE = "longitude";
        /**
         * Same column name as CountryEntry.COLUMN_COUNTRY_CODE.
         */
        public static final String COLUMN_COUNTRY_CODE = "country_code";

        /**
         * Appends only the given city as a single segment, giving [cities, city], which
         * getCityFromUri reads back.
         */
        public static Uri buildCityWithCountryName(String city) {
            return CONTENT_URI.buildUpon().appendPath(city).build();
        }

        /**
         * Appends the coordinates exactly as given: "30.0" and "31.2" give [cities, 30.0, 31.2],
         * and the two parsers below turn them back into 30.0 and 31.2.
         */
        public static Uri buildCityWithLatitudeAndLongitude(String latitude, String longitude) {
            return CONTENT_URI.buildUpon().appendPath(latitude).appendPath(longitude).build();
        }

        public static String getCityFromUri(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        /**
         * Reads the same index as getCityFromUri, so the caller must know which URI shape it
         * holds; a city name here throws NumberFormatException.
         */
        public static double getLatitudeFromUri(Uri uri) {
            return Double.parseDouble(uri.getPathSegments().get(1));
        }

        /**
         * Index 2 exists only in the two-coordinate form from buildCityWithLatitudeAndLongitude.
         */
        public static double getLongitudeFromUri(Uri uri) {
            return Double.parseDouble(uri.getPathSegments().get(2));
        }
    }

    static public class CountryEntry implements BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_COUNTRY).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_COUNTRY;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_COUNTRY;

        public static final String TABLE_NAME = "countries";

        public static final String COLUMN_COUNTRY_CODE = "country_code";
        public static final String COLUMN_COUNTRY_NAME = "country_name";
        public static final String COLUMN_COUNTRY_CONTINENT = "country_continent";
        public static final String COLUMN_COUNTRY_LANGUAGE = "country_language";


    }

    static public class AzkarItemsEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AZKAR_ITEMS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_ITEMS;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_ITEMS;

        public static final String TABLE_NAME = "azkar_items";

        /**
         * Each row points at a chapter through chapter_id; the text columns below are named by
         * language code, one column per language.
         */
        public static final String COLUMN_CHAPTER_ID = "chapter_id";
        public static final String COLUMN_ARABIC = "ar";
        public static final String COLUMN_ENGLISH = "en";
        public static final String COLUMN_FARSI = "fa";
        public static final String COLUMN_KURDISH = "ckb";

        /**
         * withAppendedId adds the id as one more segment, widened from int to long: 7 gives
         * [azkar_items, 7], and getIdFromUri parses that back to 7.
         */
        public static Uri buildAzkarItemsWithId(int id) {

            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * Throws NumberFormatException if the second segment is not an integer, and
         * IndexOutOfBoundsException if it is missing.
         */
        public static int getIdFromUri(Uri uri) {
            return Integer.parseInt(uri.getPathSegments().get(1));
        }
    }

    static public class AzkarReferencesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AZKAR_REFERENCES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_REFERENCES;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_REFERENCES;

        public static final String TABLE_NAME = "azkar_references";

        public static final String COLUMN_CHAPTER_ID = "chapter_id";
        public static final String COLUMN_ARABIC = "ar";
        public static final String COLUMN_ENGLISH = "en";
        public static final String COLUMN_FARSI = "fa";
        public static final String COLUMN_KURDISH = "ckb";

    }

    static public class AzkarChaptersEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AZKAR_CHAPTERS).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_CHAPTERS;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_CHAPTERS;

        public static final String TABLE_NAME = "azkar_chapters";

        /**
         * Chapters point at categories through category_id, while items, references and favorites
         * point at chapters through chapter_id.
         */
        public static final String COLUMN_CATEGORY_ID = "category_id";
        public static final String COLUMN_ARABIC = "ar";
        public static final String COLUMN_ENGLISH = "en";
        public static final String COLUMN_FARSI = "fa";
        public static final String COLUMN_KURDISH = "ckb";

        /**
         * Builds a URI equal to CONTENT_URI with no added segment; buildFavoriteAzkars and
         * buildNames do the same for their own tables.
         */
        public static Uri buildAzkarChapters() {
            return CONTENT_URI.buildUpon().build();
        }
    }

    static public class AzkarCategoriesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AZKAR_CATEGORIES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_CATEGORIES;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_CATEGORIES;

        public static final String TABLE_NAME = "azkar_categories";

        public static final String COLUMN_ARABIC = "ar";
        public static final String COLUMN_ENGLISH = "en";
        public static final String COLUMN_FARSI = "fa";
        public static final String COLUMN_KURDISH = "ckb";


    }

    /**
     * Apart from the _ID inherited from BaseColumns, a favorite row holds only a chapter_id.
     */
    static public class AzkarFavoritesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_AZKAR_FAVORITES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_FAVORITES;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_AZKAR_FAVORITES;

        public static final String TABLE_NAME = "azkar_favorites";

        public static final String COLUMN_CHAPTER_ID = "chapter_id";

        public static Uri buildFavoriteAzkars() {
            return CONTENT_URI.buildUpon().build();
        }

        /**
         * Takes a long, unlike buildAzkarItemsWithId, and this class has no method that reads the
         * appended id back.
         */
        public static Uri buildFavoriteAzkarsUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    static public class NamesEntry implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_NAMES).build();

        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_NAMES;

        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_NAMES;

        public static final String TABLE_NAME = "names";

        public static final String COLUMN_ARABIC = "ar";
        public static final String COLUMN_ENGLISH = "en";
        public static final String COLUMN_FARSI = "fa";
        public static final String COLUMN_KURDISH = "ckb";

        public static Uri buildNames() {
            return CONTENT_URI.buildUpon().build();
        }
    }
}
