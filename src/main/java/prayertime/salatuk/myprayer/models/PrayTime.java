package prayertime.salatuk.myprayer.models;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Calculates the six daily times from the sun's position: fajr, sunrise, dhuhr, asr, maghrib
 * and isha, in local hours of the given time zone.
 */
public class PrayTime {

    /**
     * Indexed by the calculation method number that the settings list stores. Each row holds the
     * fajr angle, the maghrib angle (0 = at sunset), the isha angle and the isha minutes after
     * maghrib (0 = by the isha angle). Angles are degrees below the horizon.
     */
    private static final double[][] METHODS = {
            {16, 4, 14, 0},     // 0 Jafari, Shia Ithna Ashari
            {18, 0, 18, 0},     // 1 University of Islamic Sciences, Karachi
            {15, 0, 15, 0},     // 2 Islamic Society of North America
            {18, 0, 17, 0},     // 3 Muslim World League
            {18.5, 0, 0, 90},   // 4 Umm al-Qura, Makkah
            {19.5, 0, 17.5, 0}, // 5 Egyptian General Authority of Survey
            {17.7, 4.5, 14, 0}, // 6 Institute of Geophysics, University of Tehran
    };

    /**
     * Altitude of the sun's centre at sunrise and sunset: its radius plus refraction.
     */
    private static final double SUNRISE_ALTITUDE = -0.833;

    private int mTimeFormat;
    private double[] mMethod = METHODS[0];
    private int mAsrFactor = 1;
    private int mHighLats;
    private int[] mOffsets = new int[6];

    private double mLatitude;
    private double mLongitude;
    private double mTimeZone;
    private double mJulianDay;

    public PrayTime() {
    }

    /**
     * @param timeFormat 0 for "HH:mm", 1 for "hh:mm AM" / "hh:mm PM"
     */
    public void setTimeFormat(int timeFormat) {
        mTimeFormat = timeFormat;
    }

    /**
     * @param method 0 Jafari, 1 Karachi, 2 ISNA, 3 MWL, 4 Makkah, 5 Egypt, 6 Tehran; other
     *               values keep the current method
     */
    public void setCalcMethod(int method) {
        if (method >= 0 && method < METHODS.length) {
            mMethod = METHODS[method];
        }
    }

    /**
     * @param juristic 0 Shafii (shadow factor 1), 1 Hanafi (shadow factor 2)
     */
    public void setAsrJuristic(int juristic) {
        mAsrFactor = juristic == 1 ? 2 : 1;
    }

    /**
     * @param method 0 none, 1 middle of the night, 2 one seventh of the night, 3 angle based
     */
    public void setAdjustHighLats(int method) {
        mHighLats = method;
    }

    /**
     * @param offsets minutes added to fajr, sunrise, dhuhr, asr, maghrib and isha
     */
    public void tune(int[] offsets) {
        mOffsets = offsets.clone();
    }

    /**
     * Calculate the times of one day.
     * @param date          the day, read from its year, month and day fields
     * @param latitude      degrees, north positive
     * @param longitude     degrees, east positive
     * @param timeZoneHours offset of the local time from UTC in hours
     * @return fajr, sunrise, dhuhr, asr, maghrib and isha formatted by the time format
     */
    public ArrayList<String> getPrayerTimes(Calendar date, double latitude, double longitude,
                                            double timeZoneHours) {
        mLatitude = latitude;
        mLongitude = longitude;
        mTimeZone = timeZoneHours;
        mJulianDay = julianDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1,
                date.get(Calendar.DAY_OF_MONTH));

        double sunrise = timeAt(SUNRISE_ALTITUDE, 0, -1, 6);
        double sunset = timeAt(SUNRISE_ALTITUDE, 0, 1, 18);
        double[] times = {
                timeAt(-mMethod[0], 0, -1, 5),
                sunrise,
                timeAt(0, 0, 0, 12),
                timeAt(0, mAsrFactor, 1, 15),
                mMethod[1] == 0 ? sunset : timeAt(-mMethod[1], 0, 1, 18),
                mMethod[3] == 0 ? timeAt(-mMethod[2], 0, 1, 19) : Double.NaN,
        };
        if (mMethod[3] != 0) {
            times[5] = times[4] + mMethod[3] / 60;
        }

        // A time that the sun never reaches always takes a night portion, so that six times come
        // out; with setting 0 that is the middle of the night and existing times stay as they are.
        double night = 24 + sunrise - sunset;
        times[0] = limit(times[0], sunrise, -night * portion(mMethod[0]));
        if (mMethod[1] != 0) {
            times[4] = limit(times[4], sunset, night * portion(mMethod[1]));
        }
        if (mMethod[3] == 0) {
            times[5] = limit(times[5], sunset, night * portion(mMethod[2]));
        }

        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < times.length; i++) {
            result.add(format(times[i] + mOffsets[i] / 60.0));
        }
        return result;
    }

    /**
     * Local time at which the sun stands at an altitude, refined against the sun's position at
     * the time found. For asr the altitude comes from the shadow factor instead.
     * @param altitude degrees above the horizon
     * @param shadow   asr shadow factor, or 0 to use the altitude
     * @param side     -1 before noon, 0 at noon, 1 after noon
     * @param guess    first estimate in local hours
     * @return local hours, or NaN when the sun does not reach the altitude that day
     */
    private double timeAt(double altitude, double shadow, int side, double guess) {
        double time = guess;
        for (int i = 0; i < 3; i++) {
            double[] sun = sunPosition(mJulianDay + (time - mTimeZone) / 24);
            double noon = 12 + mTimeZone - mLongitude / 15 - sun[1];
            if (side == 0) {
                time = noon;
                continue;
            }
            double decl = Math.toRadians(sun[0]);
            double lat = Math.toRadians(mLatitude);
            double alt = shadow == 0 ? Math.toRadians(altitude)
                    : Math.atan(1 / (shadow + Math.tan(Math.abs(lat - decl))));
            double cosHour = (Math.sin(alt) - Math.sin(decl) * Math.sin(lat))
                    / (Math.cos(decl) * Math.cos(lat));
            time = noon + side * Math.toDegrees(Math.acos(cosHour)) / 15;
            if (Double.isNaN(time)) {
                return time;
            }
        }
        return time;
    }

    /**
     * Sun's declination in degrees and equation of time in hours, from the low-precision solar
     * coordinates (good to about a minute of time for dates near the present).
     * @param julianDay Julian day of the moment
     */
    private static double[] sunPosition(double julianDay) {
        double days = julianDay - 2451545.0;
        double anomaly = Math.toRadians(357.529 + 0.98560028 * days);
        double meanLongitude = 280.459 + 0.98564736 * days;
        double eclipticLongitude = Math.toRadians(meanLongitude + 1.915 * Math.sin(anomaly)
                + 0.020 * Math.sin(2 * anomaly));
        double obliquity = Math.toRadians(23.439 - 0.00000036 * days);
        double rightAscension = Math.toDegrees(Math.atan2(Math.cos(obliquity)
                * Math.sin(eclipticLongitude), Math.cos(eclipticLongitude))) / 15;
        double declination = Math.toDegrees(Math.asin(Math.sin(obliquity)
                * Math.sin(eclipticLongitude)));
        double equation = meanLongitude / 15 - rightAscension;
        equation -= 24 * Math.floor(equation / 24 + 0.5);
        return new double[]{declination, equation};
    }

    /**
     * Julian day at 0h UT of a Gregorian calendar date.
     */
    private static double julianDay(int year, int month, int day) {
        if (month <= 2) {
            year -= 1;
            month += 12;
        }
        int century = year / 100;
        int leap = 2 - century + century / 4;
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day
                + leap - 1524.5;
    }

    /**
     * Fraction of the night allowed between a twilight time and sunrise or sunset.
     * @param angle the twilight angle, used by the angle based setting
     */
    private double portion(double angle) {
        if (mHighLats == 2) {
            return 1 / 7.0;
        }
        return mHighLats == 3 ? angle / 60 : 0.5;
    }

    /**
     * Keep a twilight time within a span from its sunrise or sunset; a missing time takes the
     * span's end. Only missing times change while no high-latitude setting is chosen.
     * @param time   local hours, or NaN
     * @param base   sunrise or sunset
     * @param span   signed hours from the base, negative before sunrise
     */
    private double limit(double time, double base, double span) {
        if (Double.isNaN(time) || (mHighLats != 0 && Math.abs(time - base) > Math.abs(span))) {
            return base + span;
        }
        return time;
    }

    /**
     * Format local hours as "HH:mm" or "hh:mm AM", rounded to the minute and wrapped into a day.
     */
    private String format(double time) {
        if (Double.isNaN(time)) {
            return "--:--";
        }
        int minutes = (int) (Math.round(time * 60) % (24 * 60) + 24 * 60) % (24 * 60);
        int hour = minutes / 60;
        if (mTimeFormat == 1) {
            return String.format(Locale.ENGLISH, "%02d:%02d %s", (hour + 11) % 12 + 1,
                    minutes % 60, hour < 12 ? "AM" : "PM");
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", hour, minutes % 60);
    }
}
