package prayertime.salatuk.myprayer.models;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Called on the caller's thread for calculated times, or later on the main thread for database
 * times.
 */
public interface PrayerListener {
    /**
     * Callback to be called after finished fetching or calculating the prayers
     * @param prayerList   String ArrayList which holds the prayers
     * @param prayerListCal Calendar ArrayList which holds the prayers
     * @param id a unique identifier for the request
     */
    void onFinished(ArrayList<String> prayerList, ArrayList<Calendar> prayerListCal, int id);
}
