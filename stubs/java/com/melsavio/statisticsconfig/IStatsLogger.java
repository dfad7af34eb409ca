package com.melsavio.statisticsconfig;

/**
 * Stand-in for the maker's statistics SDK, which no registry serves and which is not rebuilt: an
 * event sink.
 */
public interface IStatsLogger {
    void logEvent(String event, String label, String value, int count);
}
