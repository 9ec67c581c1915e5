/*
 * Fills a filename template with date and time fields. format reads month, day, year, hour, minute
 * and second from a Calendar set to the given date, or to the current time when none is given. It
 * substitutes each field through its own precompiled pattern with replaceAll. The seven patterns
 * are compiled once at class load and never change, so the class holds no other state.
 */
package com.dalralin.backup.server.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameTemplateUtil {
    private final static Pattern monthPattern;
    private final static Pattern dayPattern;

    private final static Pattern year2Pattern;
    private final static Pattern year4Pattern;

    private final static Pattern hourPattern;
    private final static Pattern minPattern;
    private final static Pattern secPattern;

    // Pattern sources are stored obfuscated and decoded once when the class is loaded.
    static {
        monthPattern = Pattern.compile(decode(""));
        dayPattern = Pattern.compile(decode(""));
        year2Pattern = Pattern.compile(decode(""));
        year4Pattern = Pattern.compile(decode(""));
        hourPattern = Pattern.compile(decode(""));
        minPattern = Pattern.compile(decode(""));
        secPattern = Pattern.compile(decode(""));
    }

    // XORs every character with a repeating five-value key.
    private static String decode(String str) {
        char[] chars = str.toCharArray();
        if (chars.length == 0) {
            return "";
        }
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }

    /**
     * Returns the field's decimal text; for example, 12 gives 12 and 7 gives 7.
     */
    private static String formatField(int field) {
        StringBuilder sb = new StringBuilder("");
        if (field < 10) {
            sb.append("");
        }
        sb.append(Integer.valueOf(field).toString());
        return sb.toString();
    }

    /**
     * Uses the current date and time, because a null date leaves the Calendar as created.
     */
    public static String format(String filenameTemplate) {
        return format(filenameTemplate, null);
    }

    public static String format(String filenameTemplate, Date d) {
        // Calendar.getInstance starts at the current time in the default time zone; setTime
        // replaces only the instant.
        Calendar cal = Calendar.getInstance();
        if (d != null) {
            cal.setTime(d);
        }

        // Each pattern runs on the previous step's output, so the order of these steps decides
        // what text a later pattern sees.
        Matcher m = monthPattern.matcher(filenameTemplate);
        // Calendar.MONTH counts from 0, so March (2) becomes 3.
        String result = m.replaceAll(formatField(cal.get(Calendar.MONTH) + 1));

        m = dayPattern.matcher(result);
        result = m.replaceAll(formatField(cal.get(Calendar.DATE)));

        m = year4Pattern.matcher(result);
        result = m.replaceAll(formatField(cal.get(Calendar.YEAR)));

        m = year2Pattern.matcher(result);
        // Characters 2 and 3 of the year text form the short year, so 2024 gives 24; the year must
        // have at least four digits. Integer.valueOf then drops a leading zero, so 2005 gives 5
        // before formatField.
        String year2 = Integer.valueOf(cal.get(Calendar.YEAR)).toString().substring(2, 4);
        result = m.replaceAll(formatField(Integer.valueOf(year2)));

        m = hourPattern.matcher(result);
        // HOUR_OF_DAY uses the 24-hour clock, so 3 pm gives 15.
        result = m.replaceAll(formatField(cal.get(Calendar.HOUR_OF_DAY)));

        m = minPattern.matcher(result);
        result = m.replaceAll(formatField(cal.get(Calendar.MINUTE)));

        m = secPattern.matcher(result);
        result = m.replaceAll(formatField(cal.get(Calendar.SECOND)));
        return result;
    }
}
