/*
 * Gives each thread its own English-locale SimpleDateFormat, whose pattern and time zone come from
 * SettingValue helpers, because a SimpleDateFormat holds mutable state that concurrent threads
 * would corrupt.
 */
package com.dorbefen.locationmanager.settings;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class DateFormatThreadLocal extends ThreadLocal<SimpleDateFormat> {
    protected SimpleDateFormat createDateFormat() {
        // Pattern and time zone are stored encoded and decoded at runtime
        SimpleDateFormat fmt = new SimpleDateFormat(SettingValue.decryptString(SettingValue.decryptStringAlt("")), Locale.ENGLISH);
        fmt.setTimeZone(TimeZone.getTimeZone(SettingValue.decryptString(SettingValue.decryptStringAlt(""))));
        return fmt;
    }

    /**
     * Runs on a thread's first get(), so each thread builds one formatter and reuses it
     * afterwards.
     */
    @Override protected SimpleDateFormat initialValue() {
        return createDateFormat();
    }
}
