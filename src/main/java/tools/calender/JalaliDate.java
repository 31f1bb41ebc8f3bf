package tools.calender;

/**
 * A date in the Jalali (Persian solar) calendar, set from a Gregorian date. Months are 1-based
 * when read; setDate takes a 0-based Gregorian month like java.util.Calendar.
 */
public class JalaliDate {
    private int year;
    private int month;
    private int day;

    /** Sets the Jalali date of the Gregorian date y/m/d (m 1-based). */
    public void setGregorianDate(int gy, int gm, int gd) {
        int[] j = gregorianToJalali(gy, gm, gd);
        year = j[0];
        month = j[1];
        day = j[2];
    }

    /** Sets the Jalali date of the Gregorian date y/m/d (m 0-based). */
    public void setDate(int gy, int gm, int gd) {
        setGregorianDate(gy, gm + 1, gd);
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

    private static final int[] BREAKS = {-61, 9, 38, 199, 426, 686, 756, 818, 1111, 1181, 1210,
            1635, 2060, 2097, 2192, 2262, 2324, 2394, 2456, 3178};

    /** Julian day number of a Gregorian date (m 1-based). */
    static int gregorianToJdn(int gy, int gm, int gd) {
        int d = div((gy + div(gm - 8, 6) + 100100) * 1461, 4) + div(153 * mod(gm + 9, 12) + 2, 5) + gd - 34840408;
        return d - div(div(gy + 100100 + div(gm - 8, 6), 100) * 3, 4) + 752;
    }

    /** Gregorian year and the March day of the Jalali year jy's first day (Nowruz). */
    private static int[] jalCal(int jy) {
        int gy = jy + 621;
        int leapJ = -14;
        int jp = BREAKS[0];
        int jump = 0;
        for (int i = 1; i < BREAKS.length; i++) {
            int jm = BREAKS[i];
            jump = jm - jp;
            if (jy < jm) break;
            leapJ = leapJ + div(jump, 33) * 8 + div(mod(jump, 33), 4);
            jp = jm;
        }
        int n = jy - jp;
        leapJ = leapJ + div(n, 33) * 8 + div(mod(n, 33) + 3, 4);
        if (mod(jump, 33) == 4 && jump - n == 4) leapJ += 1;
        int leapG = div(gy, 4) - div((div(gy, 100) + 1) * 3, 4) - 150;
        int march = 20 + leapJ - leapG;
        return new int[]{gy, march};
    }

    static int jalaliToJdn(int jy, int jm, int jd) {
        int[] r = jalCal(jy);
        return gregorianToJdn(r[0], 3, r[1]) + (jm - 1) * 31 - div(jm, 7) * (jm - 7) + jd - 1;
    }

    static int[] gregorianToJalali(int gy, int gm, int gd) {
        int jdn = gregorianToJdn(gy, gm, gd);
        int jy = gy - 621;
        int[] r = jalCal(jy);
        int jdn1f = gregorianToJdn(gy, 3, r[1]);
        int k = jdn - jdn1f;
        if (k >= 0) {
            if (k <= 185) return new int[]{jy, 1 + div(k, 31), mod(k, 31) + 1};
            k -= 186;
        } else {
            jy -= 1;
            k += 179;
            if (isLeap(jy)) k += 1;
        }
        return new int[]{jy, 7 + div(k, 30), mod(k, 30) + 1};
    }

    static boolean isLeap(int jy) {
        return jalaliToJdn(jy + 1, 1, 1) - jalaliToJdn(jy, 1, 1) == 366;
    }

    // Division and remainder truncate toward zero, as the algorithm expects.
    private static int div(int a, int b) {
        return a / b;
    }

    private static int mod(int a, int b) {
        return a % b;
    }
}
