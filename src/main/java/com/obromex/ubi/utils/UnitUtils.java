/*
 * Reads the user's unit and fuel settings, and converts and formats distance, volume, fuel economy
 * and temperature. Settings are read from the default preferences on every call, with no caching.
 * The two NumberFormat instances are shared statics whose fraction-digit setting each getter
 * rewrites before returning them, so a format obtained earlier can change later.
 */
package com.obromex.ubi.utils;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceManager;

import com.obromex.dd.UBIApplication;
import com.selective.drive.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class UnitUtils {

    /**
     * Created with the default locale current when the class loads; later locale changes do not
     * reach it.
     */
    private static NumberFormat decimalFormat = NumberFormat.getInstance();

    public static NumberFormat getDecimalFormat() {
        decimalFormat.setMaximumFractionDigits(2);
        return decimalFormat;
    }

    private static NumberFormat percentFormat = NumberFormat.getPercentInstance();

    public static NumberFormat getPercentFormat() {
        percentFormat.setMaximumFractionDigits(1);
        return percentFormat;
    }

    /**
     * Imperial units are the default when the setting was never stored.
     */
    public static boolean isMetricUnits() {
        return PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext())
                .getBoolean("metric_units", false);
    }

    /**
     * True when the stored choice equals the km/l string resource or nothing is stored. The
     * comparison is against localized resource text.
     */
    public static boolean isFuelConsumptionKml() {
        return PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext())
                .getString("fuel_consumption", UBIApplication.getAppContext().getString(R.string.fuel_cons_kml))
                .equals(UBIApplication.getAppContext().getString(R.string.fuel_cons_kml));
    }

    public static boolean isGasoline() {
        return PreferenceManager.getDefaultSharedPreferences(UBIApplication.getAppContext())
                .getString("fuel_type", UBIApplication.getAppContext().getString(R.string.fuel_type_gasoline))
                .equals(UBIApplication.getAppContext().getString(R.string.fuel_type_gasoline));
    }

    /**
     * Returns 100 divided by the argument, so 12.5 gives 8.0. An argument of 0 is returned
     * unchanged instead of producing Infinity.
     */
    public static float toLitersPer100Km(float litersPerKm) {
        if(Float.compare(litersPerKm, 0f) != 0) {
            return 100f / litersPerKm;
        } else {
            return litersPerKm;
        }
    }

    public static String formatTemperature(float celsiusTemp) {
        if (isMetricUnits()) {
            return getDecimalFormat().format(celsiusTemp) + " \u00b0\u0421";
        } else {
            // Converts with F = C × 1.8 + 32; for example, 40.5 °C gives 104.9.
            return getDecimalFormat().format(celsiusTemp * 1.8 + 32) + " °F";
        }
    }

    /**
     * Strips every character but digits, the minus sign and the decimal and grouping marks (the
     * unit, for one), then reads the number as getDecimalFormat(), which formatTemperature uses,
     * reads it. In the imperial branch the number is Fahrenheit and is converted to Celsius. The
     * result is rounded to a whole degree, and in the imperial branch a result below zero gives 0.
     * For example, "221 °F" → 105 and "219.2 °F" → 104. Text without a number throws
     * ParseException.
     */
    public static int parseTemperature(String text) throws ParseException {
        float value = getDecimalFormat().parse(text.replaceAll("[^\\d.,-]", "")).floatValue();
        if (isMetricUnits()) {
            return Math.round(value);
        } else {
            return UbiTextUtils.roundToInt((float) ((value - 32) / 1.8), 0);
        }
    }

    /**
     * Changes the same shared instance that getPercentFormat returns, so any earlier holder of it
     * sees the new digit count.
     */
    public static NumberFormat getPercentFormatWithDigits(int digits) {
        percentFormat.setMaximumFractionDigits(digits);
        return percentFormat;
    }

    @TargetApi(24)
    public static Locale getLocale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return UBIApplication.getAppContext().getResources().getConfiguration().getLocales().get(0);
        } else {
            //noinspection deprecation
            return UBIApplication.getAppContext().getResources().getConfiguration().locale;
        }
    }

    public static float metersToMiles(float meters) {
        return meters * 0.00062137f;
    }

    public static float metersToKilometers(float meters) {
        return meters * 0.001f;
    }

    /**
     * kmToMiles and milesToKm multiply and divide by the same factor, so a round trip returns the
     * input up to float rounding; the liter and fuel-economy pairs work the same way.
     */
    public static float kmToMiles(float km) {
        return km * 0.6213712f;
    }

    public static float milesToKm(float miles) {
        return miles / 0.6213712f;
    }

    public static float litersToGallons(float liters) {
        return liters * 0.264172f;
    }

    public static float gallonsToLiters(float gallons) {
        return gallons / 0.264172f;
    }

    /**
     * One km per liter equals 2.352146 miles per US gallon, so 10 km/l gives about 23.5 mpg.
     */
    public static float kmplToMpg(float kmpl) {
        return kmpl * 2.352146f;
    }

    public static float mpgToKmpl(float mpg) {
        return mpg / 2.352146f;
    }
}
