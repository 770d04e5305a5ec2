/*
 * Holds one year's month stats in a list kept free of equal entries and re-sorted with
 * StatTimeComparator after every add, so readers always get the sorted order.
 */
package net.bradetec.model;

import java.util.ArrayList;
import java.util.Collections;

import net.bradetec.eventbus.StatTimeComparator;

/**
 * One calendar year and its month stats, newest month first. equals and hashCode use only the year.
 */
public class CalendarItemInfo {
    public int mYear;
    private final ArrayList<StatInfo> statInfos = new ArrayList<StatInfo>();

    public CalendarItemInfo(int year) {
        mYear = year;
    }

    public void addStatInfo(StatInfo statInfo) {
        // An equal StatInfo already present is ignored, leaving the list and its order unchanged.
        if (!statInfos.contains(statInfo)) {
            statInfos.add(statInfo);
            Collections.sort(statInfos, new StatTimeComparator());
        }
    }

    public boolean removeStatInfo(StatInfo statInfo) {
        return statInfos.remove(statInfo);
    }

    public int getStatInfoCount() {
        return statInfos.size();
    }

    /**
     * Returns the live list, not a copy, so entries added through it skip the duplicate check and
     * sort.
     */
    public ArrayList<StatInfo> getStatInfoList() {
        return statInfos;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarItemInfo && ((CalendarItemInfo) o).mYear == mYear;
    }

    @Override
    public int hashCode() {
        // The year alone keeps the hash consistent with equals.
        return mYear;
    }
}
