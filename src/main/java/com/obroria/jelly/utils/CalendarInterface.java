/*
 * Callback for a chosen date; month keeps DatePicker's zero-based numbering.
 */
package com.obroria.jelly.utils;

public interface CalendarInterface {
    void saveCalendarDate(int year, int month, int dayOfMonth);
}
