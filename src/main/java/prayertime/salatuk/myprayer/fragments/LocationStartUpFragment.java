/*
 * Reads the cities from the provider in name order, keeping each name with its coordinates. It
 * shows the names in a single-choice list with the stored city checked. A click stores the city,
 * its latitude and longitude as strings, and a flag telling whether the static table has rows for
 * it. Nothing is recreated or rescheduled here; the choice is only stored.
 */
package prayertime.salatuk.myprayer.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import prayertime.salatuk.myprayer.R;
import prayertime.salatuk.myprayer.data.PrayerDbContract.CityEntry;
import prayertime.salatuk.myprayer.data.PrayerDbContract.StaticPrayerEntry;
import prayertime.salatuk.myprayer.utils.Utils;

/**
 * First-run step 1: the cities that the provider serves. Choosing one stores its name and
 * coordinates, and whether the static table holds its prayer times.
 */
public class LocationStartUpFragment extends Fragment {

    /**
     * The order of this projection fixes the cursor indexes 0, 1 and 2 read below.
     */
    private static final String[] CITY_PROJECTION = {
            CityEntry.COLUMN_CITY_NAME,
            CityEntry.COLUMN_CITY_LATITUDE,
            CityEntry.COLUMN_CITY_LONGITUDE,
    };

    @BindView(R.id.cityList)
    ListView mCityList;
    private Unbinder mUnbinder;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_start_up, container, false);
        mUnbinder = ButterKnife.bind(this, view);

        // One row per city: name, latitude, longitude, read once while the list is built.
        final List<String[]> cities = new ArrayList<>();
        List<String> names = new ArrayList<>();
        Cursor cursor = getActivity().getContentResolver().query(CityEntry.CONTENT_URI, CITY_PROJECTION,
                null, null, CityEntry.COLUMN_CITY_NAME);
        // A null cursor leaves both lists empty, and the list shows no cities.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Both lists grow in the same loop, so a list position indexes cities directly.
                cities.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                names.add(cursor.getString(0));
            }
            cursor.close();
        }
        mCityList.setAdapter(new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_list_item_single_choice, names));
        // A stored name not in the list gives indexOf -1.
        mCityList.setItemChecked(names.indexOf(PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString(getString(R.string.pref_location_city_key), "")), true);
        mCityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                String[] city = cities.get(position);
                // One editor and one apply store the four values together.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString(getString(R.string.pref_location_city_key), city[0])
                        .putString(getString(R.string.pref_location_latitude_key), city[1])
                        .putString(getString(R.string.pref_location_longitude_key), city[2])
                        .putBoolean(getString(R.string.pref_location_static_state_key), hasStaticTimes(city[0]))
                        .apply();
            }
        });
        return view;
    }

    /**
     * Whether the static table has rows for the city, under the key that PrayerTimes looks up.
     * @param city the city name
     * @return true when at least one row exists
     */
    private boolean hasStaticTimes(String city) {
        // The query runs against a static_prayer/<city> URI, which the provider matches as city =
        // ?.
        Cursor cursor = getActivity().getContentResolver().query(
                StaticPrayerEntry.buildStaticPrayerWithCity(Utils.cityMapper(city)), null, null, null, null);
        // A null cursor counts as no rows, so the flag is stored as false.
        boolean hasRows = cursor != null && cursor.getCount() > 0;
        if (cursor != null) {
            cursor.close();
        }
        return hasRows;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding after the view is destroyed drops the references to the old list.
        mUnbinder.unbind();
    }
}
