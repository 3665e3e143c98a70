package com.dalravik.music4shared;

import android.content.Context;

import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SmartUtils {

    private final Locale locale;

    public SmartUtils(Context context) {
        locale = context.getResources().getConfiguration().locale;
    }

    /**
     * A short human size: 512 gives "512 B", 1536 gives "1.5 KB", 3145728 gives "3.0 MB".
     */
    public String fileSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value = value / 1024;
            unit++;
        }
        return String.format(locale, "%.1f %s", value, units[unit]);
    }

    /**
     * The device's time zone.
     */
    public DateTimeZone timeZone() {
        return DateTimeZone.forTimeZone(TimeZone.getDefault());
    }

    public DateTimeFormatter formatter(DateTimeZone timeZone) {
        return DateTimeFormat.forPattern("dd MMM yyyy, HH:mm").withLocale(locale).withZone(timeZone);
    }
}
