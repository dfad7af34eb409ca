package com.melsavio.statisticsconfig;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the maker's statistics SDK, which no registry serves and which is not rebuilt: the
 * logger it gives writes events to the log.
 */
public class StatisticsManager {

    public static IStatsLogger getStatsLogger(Context context, int type) {
        return new IStatsLogger() {
            @Override
            public void logEvent(String event, String label, String value, int count) {
                Log.d("StatsLogger", event + " " + label + " " + value + " " + count);
            }
        };
    }
}
