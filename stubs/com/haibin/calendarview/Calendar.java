// Stand-in for the com.haibin calendarview library, which no registry serves: only the members this app calls.
package com.haibin.calendarview;

/** A day of the calendar; month runs from 1 to 12. */
public class Calendar {

    private final int year;
    private final int month;
    private final int day;

    public Calendar(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    /** yyyymmdd as one number, so days compare in date order. */
    int key() {
        return year * 10000 + month * 100 + day;
    }
}
