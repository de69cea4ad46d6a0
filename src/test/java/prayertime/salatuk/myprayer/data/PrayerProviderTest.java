/*
 * Queries the app's content provider through the application's ContentResolver and checks each URI
 * shape it serves: static prayer rows by city and by city and day, cities by name or coordinates,
 * countries, azkar tables and names, plus their MIME types and an insert and delete round trip for
 * favourites. column reads one column of a query into a comma-joined string, so each check
 * compares a single string.
 */
package prayertime.salatuk.myprayer.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static prayertime.salatuk.myprayer.data.PrayerDbContract.*;

@RunWith(RobolectricTestRunner.class)
public class PrayerProviderTest {

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * One column of the URI's rows, joined by commas.
     */
    private static String column(Uri uri, String column, String selection, String... args) {
        List<String> values = new ArrayList<>();
        // try-with-resources closes the cursor even when an assertion or read throws; a null
        // cursor would throw NullPointerException here.
        try (Cursor cursor = resolver().query(uri, new String[]{column}, selection, args, null)) {
            while (cursor.moveToNext()) {
                values.add(cursor.getString(0));
            }
        }
        // No rows give "", which the deletion checks rely on.
        return TextUtils.join(",", values);
    }

    @Test
    public void servesEachUriShape() {
        // The day key is "MM-dd" without a year, as Utils builds it, and the city key is lower
        // case.
        assertEquals("05:21", column(StaticPrayerEntry.buildStaticPrayerCityWithDate("cairo", "01-15"), "fajr", null));
        assertEquals("18:58", column(StaticPrayerEntry.buildStaticPrayerCityWithDate("cairo", "07-15"), "maghrib", null));
        // 366 date rows for Cairo: one per calendar day including 02-29, so any year's day finds a
        // row.
        assertEquals(366, column(StaticPrayerEntry.buildStaticPrayerWithCity("cairo"), "date", null).split(",").length);
        // The selection and its argument are passed through: only 02-29 and 11-21 have Fajr at
        // 04:55.
        assertEquals("02-29,11-21", column(StaticPrayerEntry.buildStaticPrayerWithCity("cairo"), "date", "fajr = ?", "04:55"));

        // Cities come back in the provider's own row order, which the joined string pins.
        assertEquals("Cairo,Mecca,Dubai,Istanbul,Tehran,Erbil,London", column(CityEntry.CONTENT_URI, "city", null));
        assertEquals("Egypt", column(CityEntry.buildCityWithCountryName("Cairo"), "country_name", null));
        assertEquals("United Kingdom", column(CityEntry.buildCityWithCountryName("London"), "country_name", null));
        // Coordinates are passed as strings; 36.3, 43.9 must resolve to Erbil.
        assertEquals("Erbil", column(CityEntry.buildCityWithLatitudeAndLongitude("36.3", "43.9"), "city", null));
        // A selection may narrow the coordinate lookup further, here to country code SA.
        assertEquals("Mecca", column(CityEntry.buildCityWithLatitudeAndLongitude("21.5", "39.2"), "city",
                "country_code = ?", "SA"));
        assertEquals("EG,SA,AE,TR,IR,IQ,GB", column(CountryEntry.CONTENT_URI, "country_code", null));

        assertEquals("2,3", column(AzkarItemsEntry.buildAzkarItemsWithId(3), "_id", null));
        assertEquals("1,1,2", column(AzkarChaptersEntry.buildAzkarChapters(), "category_id", null));
        // The selection is a literal with no arguments, so args is an empty array.
        assertEquals("Prayer", column(AzkarCategoriesEntry.CONTENT_URI, "en", "_id = 2"));
        assertEquals("1,3", column(AzkarReferencesEntry.CONTENT_URI, "chapter_id", null));
        assertEquals("الرحمن,الرحيم,الملك", column(NamesEntry.buildNames(), "ar", null));

        // getType returns the directory type for the city list and the item type for one city and
        // day.
        assertEquals(CityEntry.CONTENT_TYPE, resolver().getType(CityEntry.CONTENT_URI));
        assertEquals(StaticPrayerEntry.CONTENT_ITEM_TYPE,
                resolver().getType(StaticPrayerEntry.buildStaticPrayerCityWithDate("cairo", "01-15")));
    }

    @Test
    public void favouriteIsInsertedThenDeleted() {
        ContentValues values = new ContentValues();
        values.put(AzkarFavoritesEntry.COLUMN_CHAPTER_ID, 3);
        Uri uri = resolver().insert(AzkarFavoritesEntry.CONTENT_URI, values);
        // The returned URI is the favourite's item URI built from its new id.
        assertEquals(AzkarFavoritesEntry.buildFavoriteAzkarsUri(ContentUris.parseId(uri)), uri);
        assertEquals("3", column(uri, "chapter_id", null));
        assertEquals("3", column(AzkarFavoritesEntry.buildFavoriteAzkars(), "chapter_id", null));

        // Deleting by the item URI removes exactly one row.
        assertEquals(1, resolver().delete(uri, null, null));
        // Afterwards both the item URI and the whole table return no rows.
        assertEquals("", column(uri, "chapter_id", null));
        assertEquals("", column(AzkarFavoritesEntry.CONTENT_URI, "chapter_id", null));
    }
}
