/*
 * Static helpers that turn raw column data into strings. Zero-padded byte arrays become ASCII
 * text, strings are cut to a precision, doubles are rounded to a scale, decimal separators are
 * swapped, quoted date literals are unwrapped, and dates are printed from %-directive patterns.
 * The methods do not depend on one another, except that the precision form of convertFromBytes
 * hands its cut array to the plain form, and none keep state between calls.
 */
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
* DataUtil provide some public static methods to manipulate data,
* such as format conversion, date/time operation and so on
*/
public class DataUtil
{
    /**
     * Get a byte[] and return a string, the leading and trailing
     * '\000's will be removed from the array.
     */
    public static String convertFromBytes(byte[] bytes) throws Exception
    {
        // A null array, an empty array and an all-zero array all give "".
        String rtString = "";
        if (bytes == null)
           return rtString;

        int actLen = 0; //the actual length
        int offset = 0; //the offset of first non-zero byte
        int current = 0;
        int arrLen = bytes.length;

        //find the actual beginning
        for (current = 0; current < arrLen ; current++)
        {
             // Scans forward to the first non-zero byte, whose index becomes offset.
             if (bytes[current] != '\000')
                break;
        }

        //test: if all zero bytes
        if (current == arrLen)
             return rtString;

        offset = current;

        //find the actual length
        actLen = arrLen - offset;
        // Walks back from the end, shortening actLen by one for each trailing zero; it stops at
        // offset at the latest, and that byte is known to be non-zero. Example: {0,0,'A','B',0}
        // gives offset 2, actLen 3 and then 2, so the result is "AB".
        current = arrLen - 1;
        while (current >= offset)
        {
            if (bytes[current] == '\000')
            {
                 current--;
                 actLen--;
            }
            else
               break;
        }

        // Zero bytes between the first and last non-zero byte stay in the string, and bytes above
        // 127 decode as the US-ASCII replacement character.
        rtString = new String(bytes,offset,actLen,"US-ASCII");
        return rtString;
    }


    /**
     *  get a byte[] and precision
     *  return a string
     */
    public static String convertFromBytes(byte[] bytes, int precision) throws Exception
    {
        if (bytes == null)
            return "";

        byte[] theBytes;

        // An array no longer than precision passes through whole; a longer one keeps only its last
        // precision bytes.
        if (bytes.length <= precision)
        {
            theBytes = bytes;
        }
        else
        {
            // For example, 5 bytes with precision 3 keep the bytes at indexes 2 to 4. A negative
            // precision always lands here and throws NegativeArraySizeException, while precision 0
            // gives an empty array and so "".
            theBytes = new byte[precision];
            for (int i = 0; i < precision; i++) {
               theBytes[i] = bytes[bytes.length - precision + i];
            }
        }
        return convertFromBytes(theBytes);
    }


    /**
     * Get a string and precision of the column,
     * if the length of string is less than or equal to precision,
     * return the string without leading and tailing spaces.
     * otherwise return the leading substring of string, and ignore
     * and tailing spaces, the length of which is precision
     */
    public static String setPrecision(String str, int precision)
    {
        // A precision of zero or less returns str unchanged and untrimmed, even if it is null; any
        // other precision needs a non-null str.
        if (precision <= 0)
           return str;

        String s = str.trim();
        if (s.length() <= precision)
            return s;

        // Example: "  abcdef " with precision 4 trims to "abcdef", which is longer than 4, so
        // "abcd" is returned.
        return s.substring(0, precision);
    }

    /**
     * Set scale for double and return string.
     */
    public static String setScale(double num, int scale) {
        // Without a positive scale, the double's own string form comes back unrounded: 2.5 gives
        // "2.5".
        if (scale <= 0) {
            return "" + num;
        }
        // new BigDecimal(double) takes the exact binary value of num, so rounding works on that
        // value; NaN or an infinite num throws NumberFormatException.
        BigDecimal d = new BigDecimal(num);
        // Half-even rounding sends a tie to the even digit: 0.125 with scale 2 gives "0.12" and
        // 0.375 gives "0.38". The result always shows exactly scale decimals, so 1.5 with scale 3
        // gives "1.500".
        d = d.setScale(scale, BigDecimal.ROUND_HALF_EVEN);
        return d.toString();
    }

    /**
     * Converts the decimal char of a number from the database's
     * decimal char to the client's decimal char.
     *
     * Postcondition: given a valid @num, its decimal char =
     * newdecchar
     *
     */
    public static String replaceDecimal(String num,
                                        String dbDecimalChar,
                                        String decimalChar) {

        // Equal separators, or a missing or empty separator on either side, leave num untouched;
        // on these paths num may even be null.
        if (dbDecimalChar != null && dbDecimalChar.equals(decimalChar)) {
            return num;
        }
        else if (dbDecimalChar == null ||
                 dbDecimalChar.length() == 0 ||
                 decimalChar == null ||
                 decimalChar.length() == 0) {
            //return the number as is, not ""
            return num;
        }

        // Only the first character of each separator string counts, and every occurrence of it in
        // num is replaced: "1,5" with "," to "." gives "1.5".
        char oldChar = dbDecimalChar.charAt(0);
        char newChar = decimalChar.charAt(0);
        num = num.replace(oldChar, newChar);

        return num;
    }


    /**
     * Get date of jdbc format. It is surrounded by single quote:
     */
    public static String getJDBCDateRepresentation(String date)
    {
        // Takes the text between the first and the last single quote: "{d 'x'}" gives "x". The
        // input needs at least two quotes; with one or none, substring gets an end before its
        // start and throws StringIndexOutOfBoundsException.
        int start = date.indexOf('\'');
        int end = date.lastIndexOf('\'');
        return date.substring(start + 1, end);
    }

    public static String formatDate(Date date, String outformat)
    {
        // The calendar uses the default time zone and locale, so fields such as the hour depend on
        // them; a null date throws NullPointerException in setTime.
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(date);

        // A null or blank pattern falls back to month/day/year followed by hour:minute:second,
        // with hours from 00 to 23.
        if (outformat == null || outformat.trim().length() == 0) {
            outformat = "%m/%d/%Y %H:%M:%S"; //"MM/dd/yyyy hh:mm:ss"
        }

        // A "datetime:" marker, matched in any case and anywhere in the pattern, removes itself
        // and all text before it; 9 is its length, so "DateTime:%H" becomes "%H".
        int index = outformat.toLowerCase().indexOf("datetime:");
        if (index >= 0) {
           outformat = outformat.substring(index + 9);
        }

        // Month, weekday and AM/PM names come from the default locale's symbols.
        DateFormatSymbols dateFormatSymbols = new SimpleDateFormat().getDateFormatSymbols();

        String[] symbols = null;

        StringBuffer bf = new StringBuffer();
        char[] formatChars = outformat.toCharArray();
        for (int i = 0; i < formatChars.length; i++) {
            char c = formatChars[i];
            // Characters outside directives are copied as they are; a '%' uses up the next
            // character as its directive.
            if (c == '%') {
               i++;
               if (i < formatChars.length) {
                    c = formatChars[i];
                    int j;
                    DateFormat df;
                    switch(c) {
                           case 'H': //hour (00-23)
                                j = calendar.get(Calendar.HOUR_OF_DAY);
                                // Two-digit fields get one leading zero when needed: 7 prints as
                                // "07" and 12 as "12".
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;
                           case 'I': //hour (01-12)
                                // Calendar.HOUR runs 0 to 11; its 0 (noon, midnight) prints as 12.
                                j = calendar.get(Calendar.HOUR);
                                if (j == 0) j = 12;
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;
                           case 'M': //minute
                                j = calendar.get(Calendar.MINUTE);
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;
                           case 'S': //second
                                j = calendar.get(Calendar.SECOND);
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;
                           case 'm': //month (01-12)
                                // MONTH counts from 0, so one is added and the first month prints
                                // as "01".
                                j = calendar.get(Calendar.MONTH) + 1;
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;

                           case 'j': //day of the year (001-366)
                                j = calendar.get(Calendar.DAY_OF_YEAR);
                                // Day of year is padded to three digits: 5 gives "005" and 45
                                // gives "045".
                                if (j < 10) {
                                   bf.append("00" + j);
                                } else if (j < 100) {
                                   bf.append("0" + j);
                               } else {
                                   bf.append(j);
                               }
                               break;

                           case 'd': //day of the month (01-31)
                                j = calendar.get(Calendar.DAY_OF_MONTH);
                                if (j < 10) {
                                   bf.append("0" + j);
                                } else {
                                   bf.append(j);
                                }
                                break;
                            case 'w': //weekday (0-6)
                                 calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                 // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, whatever
                                 // the first day of the week is set to.
                                 j = calendar.get(Calendar.DAY_OF_WEEK);
                                 bf.append(j - 1); //day of week starts with 0: sunday
                                 break;

                            case 'U': //Sunday-based week
                                 // setFirstDayOfWeek changes the calendar itself. WEEK_OF_YEAR
                                 // also depends on the locale's minimal number of days in the
                                 // first week, so which week counts as week 1 follows that
                                 // setting.
                                 calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                 j = calendar.get(Calendar.WEEK_OF_YEAR);
                                 if (j < 10) {
                                      bf.append("0" + j);
                                 } else {
                                      bf.append(j);
                                 }
                                 break;

                            case 'W': //Monday-based week
                                 // Works like %U but with weeks starting on Monday; %U and %W each
                                 // set the first day themselves, so earlier directives in the
                                 // pattern do not affect them.
                                 calendar.setFirstDayOfWeek(Calendar.MONDAY);
                                 j = calendar.get(Calendar.WEEK_OF_YEAR);
                                 if (j < 10) {
                                      bf.append("0" + j);
                                 } else {
                                      bf.append(j);
                                 }
                                 break;
                           case 'Y': //year, all 4 digits
                                j = calendar.get(Calendar.YEAR);
                                // The year is not padded, so a year below 1000 prints with fewer
                                // than four digits.
                                bf.append(j);
                                break;

                            case 'y': //year (00-99)
                                 // Only the last two digits are kept and padded: a remainder of 7
                                 // prints as "07".
                                 j = calendar.get(Calendar.YEAR) % 100;
                                 if (j < 10) {
                                    bf.append("0" + j);
                                 } else {
                                    bf.append(j);
                                 }
                                 break;

                            case 'B': //full month name
                                 j = calendar.get(Calendar.MONTH);

                                 // MONTH is 0-based, like the month-name array, so it indexes the
                                 // array directly.
                                 symbols = dateFormatSymbols.getMonths();
                                 bf.append(symbols[j]);
                                 break;

                            case 'A': //full weekday name
                                 calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                 j = calendar.get(Calendar.DAY_OF_WEEK);
                                 // The weekday-name arrays are indexed by the DAY_OF_WEEK values 1
                                 // to 7, so j is used as it is.
                                 symbols = dateFormatSymbols.getWeekdays();
                                 bf.append(symbols[j]);
                                 break;

                            case 'b': //abbreviated month name
                                 j = calendar.get(Calendar.MONTH);

                                 symbols = dateFormatSymbols.getShortMonths();
                                 bf.append(symbols[j]);
                                 break;

                            case 'a': //abbreviated weekday name
                                 calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                                 j = calendar.get(Calendar.DAY_OF_WEEK);
                                 symbols = dateFormatSymbols.getShortWeekdays();
                                 bf.append(symbols[j]);
                                 break;

                           case 'c': //local date, time values
                                   // %c, %x and %X use DateFormat's default style in the default
                                   // locale and time zone.
                                   df = DateFormat.getDateTimeInstance();
                                   bf.append(df.format(calendar.getTime()));
                                 break;

                            case 'x': //local date values
                                 df = DateFormat.getDateInstance();
                                 bf.append(df.format(calendar.getTime()));

                                 break;

                            case 'X': //local time values
                                 df = DateFormat.getTimeInstance();
                                 bf.append(df.format(calendar.getTime()));

                                 break;

                            case 'p': //AM/PM
                                 j = calendar.get(Calendar.AM_PM);

                                 // AM_PM is 0 for AM and 1 for PM, the same order as
                                 // getAmPmStrings.
                                 symbols = dateFormatSymbols.getAmPmStrings();
                                 bf.append(symbols[j]);
                                 break;

                            case '%': //%
                                 bf.append('%');
                                 break;
                            default:
                                 //unknown directives are dropped
                                 break;

                    }

               } else {
                   //a lone '%' at the end is kept
                   bf.append(c);
               }
            } else {
               bf.append(c);
            }
       }
       return bf.toString();
    }

}
