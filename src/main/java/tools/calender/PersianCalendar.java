package tools.calender;

/**
 * A Jalali (Persian solar) date that can tell its weekday. Months are 0-based when set.
 */
public class PersianCalendar {
    private static final String[] WEEK_DAYS = {"شنبه", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه", "پنجشنبه", "جمعه"};

    private int persianYear;
    private int persianMonth;
    private int persianDay;

    /** Sets the date; month is 0-based (0 = Farvardin). */
    public void setPersianDate(int year, int month, int day) {
        persianYear = year;
        persianMonth = month + 1;
        persianDay = day;
    }

    /** The Persian name of the weekday, Saturday (شنبه) first. */
    public String getPersianWeekDayName() {
        int jdn = JalaliDate.jalaliToJdn(persianYear, persianMonth, persianDay);
        // Julian day 0 was a Monday, so (jdn + 2) % 7 counts days from Saturday.
        return WEEK_DAYS[(jdn + 2) % 7];
    }
}
