package prayertime.salatuk.myprayer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import prayertime.salatuk.myprayer.R;

/**
 * Helpers shared by the screens, the receivers and PrayerTimes.
 */
public class Utils {

    /**
     * Apply the language stored in the preferences (en, ar, fa or ckb; en by default) to the
     * context's resources, so that texts and layout direction read afterwards follow it; an
     * activity also takes its title in that language.
     * @param context the context whose resources are updated
     */
    public static void setLanguage(Context context) {
        String language = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_language_key), "en");
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            configuration.setLayoutDirection(locale);
        } else {
            configuration.locale = locale;
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        if (context instanceof Activity) {
            // An activity's title was read from its manifest label before the language was applied.
            Activity activity = (Activity) context;
            try {
                ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
                activity.setTitle(info.labelRes != 0 ? info.labelRes : info.applicationInfo.labelRes);
            } catch (PackageManager.NameNotFoundException e) {
                // An activity always finds itself in the manifest.
            }
        }
    }

    /**
     * Day key of the static prayer table, without the year so one year of rows serves any year.
     * @param calendar the day, read in its own time zone
     * @return "MM-dd", e.g. "03-07"
     */
    public static String getFormattedDate(Calendar calendar) {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.ENGLISH);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /**
     * City key of the static prayer table.
     * @param city the city name as stored by the location step
     * @return the name trimmed, lower case, spaces turned into underscores, e.g. "new_york"
     */
    public static String cityMapper(String city) {
        return city.trim().toLowerCase(Locale.ENGLISH).replace(' ', '_');
    }
}
