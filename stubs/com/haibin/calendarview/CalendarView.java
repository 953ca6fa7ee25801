// Stand-in for the com.haibin calendarview library, which no registry serves: only the members this app calls.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One month at a time, within the bounds given to {@link #setRange}: a header with the month
 * ("yyyy年M月") between "<" and ">", a row of weekday names (Sunday first), then the days as
 * TextViews showing the day number. Picks a range: the first tap gives the start, a tap on the
 * same or a later day the end; a tap before the start, or any tap after an end, starts over.
 */
public class CalendarView extends LinearLayout {

    public interface OnCalendarRangeSelectListener {

        /** A day outside the bounds of {@link #setRange} was tapped. */
        void onCalendarSelectOutOfRange(Calendar calendar);

        /** Declared for the callers; this calendar has no limit on a range's length, so never called. */
        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        /** isEnd is false for the start of a range and true for its end. */
        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }

    public interface OnMonthChangeListener {

        void onMonthChange(int year, int month);
    }

    private static final int SELECTED = Color.parseColor("#2C9CF0");
    private static final int IN_RANGE = Color.parseColor("#D5ECFC");

    private final TextView monthText;
    private final LinearLayout grid;
    private final List<TextView> cells = new ArrayList<>();
    private final List<Calendar> cellDays = new ArrayList<>();

    private int minKey = 0;
    private int maxKey = Integer.MAX_VALUE;
    private int shownYear;
    private int shownMonth;
    private int itemHeight;
    private Calendar start;
    private Calendar end;
    private OnCalendarRangeSelectListener rangeListener;
    private OnMonthChangeListener monthListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemHeight = dp(46);

        LinearLayout header = new LinearLayout(context);
        TextView previous = headerText("<");
        previous.setOnClickListener(v -> showMonth(shownYear, shownMonth - 1));
        monthText = headerText("");
        TextView next = headerText(">");
        next.setOnClickListener(v -> showMonth(shownYear, shownMonth + 1));
        header.addView(previous);
        header.addView(monthText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(next);
        addView(header);

        LinearLayout weekdays = new LinearLayout(context);
        for (String name : new String[]{"日", "一", "二", "三", "四", "五", "六"}) {
            TextView view = new TextView(context);
            view.setText(name);
            view.setGravity(Gravity.CENTER);
            weekdays.addView(view, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekdays);

        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        addView(grid);

        shownYear = getCurYear();
        shownMonth = getCurMonth();
        buildMonth();
    }

    private TextView headerText(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), dp(10), dp(16), dp(10));
        return view;
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Only days from min through max can be picked, and only their months can be shown. */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        minKey = new Calendar(minYear, minMonth, minDay).key();
        maxKey = new Calendar(maxYear, maxMonth, maxDay).key();
        showMonth(shownYear, shownMonth);
        paintCells();
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    /** Sets the height of a day cell, in pixels. */
    public void setCalendarItemHeight(int height) {
        itemHeight = height;
        buildMonth();
    }

    /** Shows the month of today. */
    public void scrollToCurrent() {
        showMonth(getCurYear(), getCurMonth());
    }

    public void clearSelectRange() {
        start = null;
        end = null;
        paintCells();
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        rangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthListener = listener;
    }

    /**
     * Shows the given month (month may run past 1..12 and rolls the year), kept within the
     * range's months, and tells the month listener if the month changed.
     */
    private void showMonth(int year, int month) {
        int index = year * 12 + month - 1;
        index = Math.max(index, (minKey / 10000) * 12 + (minKey / 100 % 100) - 1);
        index = Math.min(index, (maxKey / 10000) * 12 + (maxKey / 100 % 100) - 1);
        if (index == shownYear * 12 + shownMonth - 1) return;
        shownYear = index / 12;
        shownMonth = index % 12 + 1;
        buildMonth();
        if (monthListener != null) monthListener.onMonthChange(shownYear, shownMonth);
    }

    /** Rebuilds the header text and the day cells of the shown month. */
    private void buildMonth() {
        monthText.setText(shownYear + "年" + shownMonth + "月");
        grid.removeAllViews();
        cells.clear();
        cellDays.clear();
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(shownYear, shownMonth - 1, 1);
        int blanks = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        LinearLayout row = null;
        for (int i = 0; i < blanks + days; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(getContext());
                grid.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, itemHeight));
            }
            if (i < blanks) {
                row.addView(new View(getContext()), new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
                continue;
            }
            Calendar day = new Calendar(shownYear, shownMonth, i - blanks + 1);
            TextView cell = new TextView(getContext());
            cell.setText(String.valueOf(day.getDay()));
            cell.setGravity(Gravity.CENTER);
            cell.setOnClickListener(v -> onDayClick(day));
            row.addView(cell, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
            cells.add(cell);
            cellDays.add(day);
        }
        paintCells();
    }

    private void onDayClick(Calendar day) {
        if (day.key() < minKey || day.key() > maxKey) {
            if (rangeListener != null) rangeListener.onCalendarSelectOutOfRange(day);
            return;
        }
        boolean isEnd = start != null && end == null && day.key() >= start.key();
        if (isEnd) {
            end = day;
        } else {
            start = day;
            end = null;
        }
        paintCells();
        if (rangeListener != null) rangeListener.onCalendarRangeSelect(day, isEnd);
    }

    /** Start and end get a solid highlight, the days between a light one; days out of range are grey. */
    private void paintCells() {
        for (int i = 0; i < cells.size(); i++) {
            TextView cell = cells.get(i);
            int key = cellDays.get(i).key();
            boolean isStartOrEnd = (start != null && key == start.key()) || (end != null && key == end.key());
            boolean between = start != null && end != null && key > start.key() && key < end.key();
            cell.setBackgroundColor(isStartOrEnd ? SELECTED : between ? IN_RANGE : Color.TRANSPARENT);
            cell.setTextColor(isStartOrEnd ? Color.WHITE
                    : key < minKey || key > maxKey ? Color.LTGRAY : Color.parseColor("#333333"));
        }
    }
}
