package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.common.containers.LDecoder;

import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**********************************************************************************
 *
 *  Get automatically a localized Date/Time format.
 *
 **********************************************************************************/
public class DateTimeLocalizer implements Serializable {

    LDecoder oDec = null;

    /**
     * The constructor.
     *
     * @param a_oDec the decoder supplying locale and format keys
     */
    public DateTimeLocalizer(LDecoder a_oDec) {
        oDec = a_oDec;
    }

    public LDecoder getLDecoder() {
        return oDec;
    }

    /**
     * Get the day of week.
     * @param a_iDayOfWeek
     */
    public String getDOW(int a_iDayOfWeek) {
        if (a_iDayOfWeek < 1 || a_iDayOfWeek > 7) {
            return "DOW?" + a_iDayOfWeek;
        }
        oDec.load("day_month", "day_month.txt", 0, 1);
        return (oDec.decode("day_month", "D" + a_iDayOfWeek));
    }

    /**
     * Get the month name.
     * @param a_iMonth
     */
    public String getMonth(int a_iMonth) {
        if (a_iMonth < 1 || a_iMonth > 12) {
            return "MTH?" + a_iMonth;
        }
        oDec.load("day_month", "day_month.txt", 0, 1);
        return (oDec.decode("day_month", "M" + a_iMonth));
    }

    /**
     * Common code for formatting dates
     * @param a_oD
     * @param a_stDateFormat
     */
    private String getDateFormatted(Date a_oD, String a_stDateFormat) {
        if (a_oD == null) {
            return "";
        }
        SimpleDateFormat oS = new SimpleDateFormat(a_stDateFormat, oDec.getLocale());
        return (oS.format(a_oD));
    }

    /**
     * Get a complete date.
     * For example.
     * <ul>
     * <li> (EN) Monday, Nov 7 2005
     * <li> (IT) Montedì07/nov/05
     * </ul>
     */
    public String getDateComplete(Date a_oD) {
        return getDateFormatted(a_oD, oDec.k("dateformat_complete"));
    }

    /**
     * Get a date - Normal. For example.
     * <ul>
     * <li> (EN) 11/07/2005
     * <li> (IT) 07/11/2005
     * </ul>
     */
    public String getDateNormal(Date a_oD) {
        return getDateFormatted(a_oD, oDec.k("dateformat_date"));
    }

    /**
     * Get a date - Short. For example.
     * <ul>
     * <li> (EN) Nov 7 2005
     * <li> (IT) 07/nov/05
     * </ul>
     */
    public String getDateCompleteShort(Date a_oD) {
        return getDateFormatted(a_oD, oDec.k("dateformat_completeshort"));
    }

    /**
     * Get the time. For example.
     * <ul>
     * <li> (EN) 6:15PM
     * <li> (IT) 18:15
     * </ul>
     * @param a_oD
     */
    public String getDateTime(Date a_oD) {
        return getDateFormatted(a_oD, oDec.k("dateformat_time"));
    }

    /**
     * Get the time. For example.
     * <ul>
     * <li> (EN) 6:15PM
     * <li> (IT) 18:15
     * </ul>
     * @param a_oD
     */
    public String getDateTimeShort(Date a_oD) {
        return getDateFormatted(a_oD, oDec.k("dateformat_timeshort"));
    }

    /**
     * Get a complete date.
     * For example.
     * <ul>
     * <li> (EN) Monday, Nov 7 2005
     * <li> (IT) Montedì07/nov/05
     * </ul>
     */
    public String getDateComplete(int a_iDate) {
        return getDateComplete(new Date(((long) a_iDate) * 1000L));
    }

    /**
     * Get a date - Normal. For example.
     * <ul>
     * <li> (EN) 11/07/2005
     * <li> (IT) 07/11/2005
     * </ul>
     */
    public String getDateNormal(int a_iDate) {
        return getDateNormal(new Date(((long) a_iDate) * 1000L));
    }

    /**
     * Get a date - Short. For example.
     * <ul>
     * <li> (EN) Nov 7 2005
     * <li> (IT) 07/nov/05
     * </ul>
     */
    public String getDateCompleteShort(int a_iDate) {
        return getDateCompleteShort(new Date(((long) a_iDate) * 1000L));
    }

    /**
     * Get the time. For example.
     * <ul>
     * <li> (EN) 6:15PM
     * <li> (IT) 18:15
     * </ul>
     * @param a_iDate seconds since the epoch
     */
    public String getDateTime(int a_iDate) {
        return getDateTime(new Date(((long) a_iDate) * 1000L));
    }

    /**
     * Get the time. For example.
     * <ul>
     * <li> (EN) 6:15PM
     * <li> (IT) 18:15
     * </ul>
     * @param a_iDate seconds since the epoch
     */
    public String getDateTimeShort(int a_iDate) {
        return getDateTimeShort(new Date(((long) a_iDate) * 1000L));
    }


    /**
     * Return the time in the format H:MM:SS
     * @param a_iSec
     */
    public String getHMSduration(int a_iSec) {
        boolean boNegative = false;
        // Manage negative values..
        if (a_iSec < 0) {
            a_iSec = - a_iSec;
            boNegative = true;
        }
        int iSeconds = a_iSec % 60;
        int iMinutes = ((a_iSec - iSeconds) / 60) % 60;
        int iHours = ((a_iSec - (iMinutes * 60) - iSeconds) / 3600);
        StringBuilder oSb = new StringBuilder();
        if ( true == boNegative ) {  oSb.append("- "); }
        if (iHours > 0) {
             oSb.append(iHours).append(':');
             if (iMinutes < 10) {
                  oSb.append('0');
             }
        }
        oSb.append(iMinutes).append(':');
        if (iSeconds < 10) {
             oSb.append('0');
        }
        oSb.append(iSeconds);
        return (oSb.toString());
    }

    /**
     * Get a number, without any decimal part.
     */
    public String getNumber(int a_iValue) {
        NumberFormat oNf = NumberFormat.getNumberInstance(oDec.getLocale());
        oNf.setMaximumFractionDigits(0);
        oNf.setMinimumFractionDigits(0);
        return (oNf.format(a_iValue));
    }
    public String getNumber(float a_flValue) {
        if (Float.isNaN(a_flValue) == true) {
            return ""; // No number at all if useless..
        }
        NumberFormat oNf = NumberFormat.getNumberInstance(oDec.getLocale());
        int iDigits = oDec.getDefaultDigits();
        oNf.setMaximumFractionDigits( iDigits );
        oNf.setMinimumFractionDigits( iDigits );
        return (oNf.format(a_flValue));
    }

    public String getNumber(long a_lValue) {
        NumberFormat oNf = NumberFormat.getNumberInstance(oDec.getLocale());
        oNf.setMaximumFractionDigits(0);
        oNf.setMinimumFractionDigits(0);
        return (oNf.format(a_lValue));
    }

}
