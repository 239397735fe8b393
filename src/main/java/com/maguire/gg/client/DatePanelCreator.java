/*
 * Creates date pickers for the client screens. DatePanel clones the given Calendar, so later picks
 * never move the caller's instance.
 */
package com.maguire.gg.client;

import dac.awt.DatePanel;

import java.util.Calendar;

/** Makes the date pickers of the client screens. */
public class DatePanelCreator {
    /** A picker showing the month of date, with its day picked. */
    public static DatePanel getInstance(Calendar date) {
        return new DatePanel(date);
    }
}
