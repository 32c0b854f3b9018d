/*
 * Computes one day's prayer times for a fixed latitude and longitude from a solar-position
 * approximation, and returns each as epoch milliseconds rounded to the minute. times() first
 * stores midnight UTC of the requested date in utcTime, and every sunPosition call reads that
 * value, so the helper methods only give meaningful results while times() runs. Each event gets
 * one pass from a fixed decimal-hour guess. midDay gives solar noon from the equation of time,
 * angleTime shifts noon by the hour angle at which the sun reaches a given angle, and asrAngle
 * turns a shadow factor into such an angle. Fajr, isha and maghrib are then capped at half the
 * night, and a longitude offset moves every hour to UTC before conversion.
 */
package com.telmetec.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * حاسبة أوقات الصلاة محلياً: زوال الشمس، الفجر والعشاء بزاويتَي 19.5° و17.5°،
 * الشروق والغروب حسب الارتفاع، العصر بظلّ مثل واحد، والمغرب دقيقة بعد الغروب،
 * مع تحديد الفجر والعشاء بنصف الليل على الأكثر.
 * النتائج epoch ms دائماً، والتحويل للتوقيت المحلي يحدث عند العرض.
 */
public final class AdhanCalc {

    /**
     * Both values are in degrees. lat enters every hour-angle formula, while lng is used both in
     * sunPosition's day count and in the final UTC shift.
     */
    private final double lat, lng;
    /**
     * Angles of the sun below the horizon, in degrees, for fajr and isha; angleTime and adjustTime
     * both use them.
     */
    private double fajrAngle = 19.5, ishaAngle = 17.5;
    /**
     * Shadow factor for asrAngle: 1 means asr falls when an object's shadow exceeds its noon
     * shadow by its own length.
     */
    private final int asrFactor = 1;            // شافعي عموماً
    private final boolean maghribIsMin = true;  // المغرب دقائق بعد الغروب
    /**
     * Minutes after sunset for maghrib: 1 becomes 1/60 h, about 0.0167 h.
     */
    private final double maghribMin = 1;
    /**
     * Set by adjustTime whenever it caps a time, and reset at the start of each times() call.
     */
    private boolean adjusted = false;

    public AdhanCalc(double latitude, double longitude) {
        lat = latitude; lng = longitude;
    }

    /** يحسب أوقات يوم يُحدَّد بمنتصف ليل UTC لذلك التاريخ. */
    public Map<String, Long> times(int year, int month, int day) {
        // إشارة = منتصف ليل UTC لذلك التاريخ
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Calendar months are zero-based, hence month - 1; set() leaves milliseconds untouched,
        // which is why the next line clears them.
        cal.set(year, month - 1, day, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Must be assigned before any angleTime or midDay call below, because sunPosition builds
        // its day count from it.
        utcTime = cal.getTimeInMillis();
        adjusted = false;

        // أول تخمينات (ساعات عشرية)
        Map<String, Double> t = new HashMap<>();
        // Guesses are local decimal hours; sunPosition turns each into a fraction of the day
        // (hour/24).
        t.put("fajr", 5.0); t.put("sunrise", 6.0); t.put("dhuhr", 12.0);
        t.put("asr", 13.0); t.put("sunset", 18.0); t.put("maghrib", 18.0);
        t.put("isha", 18.0); t.put("midnight", 24.0);

        Map<String, Double> r = new HashMap<>();
        // dir -1 places the time before solar noon (fajr, sunrise), +1 after it.
        r.put("fajr", angleTime(fajrAngle, t.get("fajr"), -1));
        r.put("sunrise", angleTime(0.833, t.get("sunrise"), -1));
        r.put("dhuhr", midDay(t.get("dhuhr")));
        // asrAngle returns a negative angle, meaning an altitude above the horizon, so the same
        // hour-angle formula applies.
        r.put("asr", angleTime(asrAngle(asrFactor, t.get("asr")), t.get("asr"), 1));
        r.put("sunset", angleTime(0.833, t.get("sunset"), 1));
        r.put("maghrib", angleTime(Double.NaN, t.get("maghrib"), 1));
        r.put("isha", angleTime(ishaAngle, t.get("isha"), 1));
        // Solar noon plus 12 hours. For example, noon 11.9 gives 23.9, and the result can exceed
        // 24 and land on the next day's timestamp.
        r.put("midnight", midDay(t.get("midnight")) + 12);

        // تعديلات عامة
        r.put("maghrib", r.get("sunset") + maghribMin / 60.0);
        r.put("dhuhr", r.get("dhuhr") + 0 / 60.0);

        // تصحيح المواقع العالية
        double night = r.get("sunrise") + 24 - r.get("sunset");
        // Math.acos returns NaN when the sun never reaches the angle. adjustTime then replaces
        // fajr with sunrise minus half the night, as it does when fajr comes earlier than that.
        r.put("fajr", adjustTime(r.get("fajr"), r.get("sunrise"), fajrAngle, night, -1));
        r.put("isha", adjustTime(r.get("isha"), r.get("sunset"), ishaAngle, night, 1));
        r.put("maghrib", adjustTime(r.get("maghrib"), r.get("sunset"), Double.NaN, night, 1));

        Map<String, Long> out = new HashMap<>();
        for (String k : PRAYERS) {
            double hrs = r.get(k);
            // -1 marks a time that could not be computed; callers compare against the current time
            // and skip it.
            if (Double.isNaN(hrs)) { out.put(k, -1L); continue; }
            // الساعة العشرية بالتوقيت العالمي ← طابع زمني ثم تقريب للدقيقة
            double ut = hrs - lng / 15.0; // تعديل خط الطول
            long ms = utcTime + (long) Math.floor(ut * 3600000.0);
            // Rounds to the nearest minute, so 29.9 s rounds down and 30 s rounds up.
            out.put(k, Math.round(ms / 60000.0) * 60000L);
        }
        return out;
    }

    /** مفاتيح الأوقات المُعادة من times. */
    public static final String[] PRAYERS = {
        "fajr", "sunrise", "dhuhr", "asr", "sunset", "maghrib", "isha", "midnight"
    };

    /**
     * Midnight UTC of the date in the current times() call; shared state that sunPosition reads.
     */
    private long utcTime;

    // --- موضع الشمس والحسابات (ميل، معادلة الزمن، إلخ) ---
    private double[] sunPosition(double time) {
        // Day count from a fixed reference, plus the guess hour as a fraction of a day, minus
        // longitude as a fraction of a day so the local hour refers to UT.
        double D = (utcTime / 86400000.0) - 10957.5 + time / 24.0 - lng / 360.0;
        double g = mod(357.529 + 0.98560028 * D, 360);
        double q = mod(280.459 + 0.98564736 * D, 360);
        double L = mod(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * D;
        double d = arcsin(sin(e) * sin(L));
        // Right ascension in degrees divided by 15 gives hours, then is wrapped to 0–24.
        double RA = arctan2(cos(e) * sin(L), cos(L)) / 15.0;
        RA = mod(RA, 24);
        // Equation of time in hours. Any full-day wrap between q and RA is absorbed by midDay's
        // mod 24.
        double eqt = q / 15.0 - RA;
        return new double[]{d, eqt};
    }

    private double midDay(double time) {
        double eqt = sunPosition(time)[1];
        return mod(12 - eqt, 24);
    }

    private double angleTime(double angle, double time, int dir) {
        if (Double.isNaN(angle)) return Double.NaN;
        double decl = sunPosition(time)[0];
        double noon = midDay(time);
        // Solves cos H = (−sin a − sin δ sin φ) / (cos δ cos φ) for the hour angle H in degrees,
        // then divides by 15 to get hours.
        double t = dir * (arccos(
            (-sin(angle) - sin(decl) * sin(lat)) /
            (cos(decl) * cos(lat))) / 15.0);
        return noon + t;
    }

    private double asrAngle(double shadow, double time) {
        double decl = sunPosition(time)[0];
        // Example: lat 30 and decl 0 give tan 30° = 0.577. Adding 1 gives 1.577, whose arccot is
        // 32.4°, so the method returns −32.4.
        return -arccot(shadow + tan(Math.abs(lat - decl)));
    }

    private double adjustTime(double time, double base, double angle, double night, int dir) {
        double capped = night * 0.5;
        // With dir −1 the product is base − time, the gap before sunrise. For example, fajr 4.8
        // and sunrise 6.5 give a gap of 1.7 h, which stays under a 6.5 h cap.
        if (Double.isNaN(time) || (time - base) * dir > capped) {
            adjusted = true;
            return base + dir * capped;
        }
        return time;
    }

    // --- مساعدات حسابية (درجات) ---
    private static double mod(double a, double b) { return ((a % b) + b) % b; }
    /**
     * All trigonometric helpers below take and return degrees.
     */
    private static double dtr(double d) { return (d * Math.PI) / 180.0; }
    private static double rtd(double r) { return (r * 180.0) / Math.PI; }
    private static double sin(double d) { return Math.sin(dtr(d)); }
    private static double cos(double d) { return Math.cos(dtr(d)); }
    private static double tan(double d) { return Math.tan(dtr(d)); }
    private static double arcsin(double x) { return rtd(Math.asin(x)); }
    private static double arccos(double x) { return rtd(Math.acos(x)); }
    private static double arctan2(double y, double x) { return rtd(Math.atan2(y, x)); }
    private static double arccot(double x) { return rtd(Math.atan(1.0 / x)); }

    /** اختبار سريع يطبع الأوقات لمدينتين في عدة تواريخ. */
    public static void main(String[] args) {
        // Prints the times in the Cairo zone, two cities by five dates; each formatter also sets
        // that zone explicitly.
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"));
        double[][] cities = {{31.2001, 29.9187}, {30.0444, 31.2357}};
        String[] names = {"Alexandria", "Cairo"};
        int[][] dates = {{2026,1,15},{2026,6,15},{2026,11,21},{2026,4,24},{2026,10,29}};
        String[] show = {"fajr","sunrise","dhuhr","asr","maghrib","isha"};
        for (int c = 0; c < cities.length; c++) {
            AdhanCalc calc = new AdhanCalc(cities[c][0], cities[c][1]);
            for (int[] d : dates) {
                Map<String, Long> t = calc.times(d[0], d[1], d[2]);
                StringBuilder sb = new StringBuilder();
                sb.append(names[c]).append(' ').append(d[0]).append('-').append(d[1])
                  .append('-').append(d[2]).append(':');
                for (String k : show) {
                    SimpleDateFormat f = new SimpleDateFormat("HH:mm");
                    f.setTimeZone(TimeZone.getTimeZone("Africa/Cairo"));
                    sb.append(' ').append(k).append('=').append(f.format(new Date(t.get(k))));
                }
                System.out.println(sb);
            }
        }
    }
}
