/*
 * Converts UTC timestamps of the form yyyy-MM-dd'T'HH:mm:ss'Z' into display text: either a
 * month/day/year date or a short elapsed-time label. getTimePassedStr gets milliseconds from
 * getTimePassedMillisec. That method parses the timestamp and subtracts it from getCurrentTime,
 * whose clock is shifted by the local zone offset to cancel the shift the parser introduces.
 */
package com.minodex.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DateTimeParse {

    /**
     * The Z is quoted, so it is matched as a literal letter and the text is parsed in the device's
     * default time zone, not in UTC.
     */
    final static String date_format_string = "yyyy-MM-dd'T'HH:mm:ss'Z'";


    final static String date_format_out = "MM/dd/yyyy" ;

    /**
     * Returns the empty string when the input does not match the input pattern; both formatters
     * are built fresh on each call.
     */
    public static String getDateFromString (String dateString){
        String parsedDate = "";
        SimpleDateFormat in_date_format = new SimpleDateFormat(date_format_string);
        SimpleDateFormat out_date_format = new SimpleDateFormat(date_format_out);
        try {
            Date date = in_date_format.parse(dateString);
            parsedDate  = out_date_format.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return parsedDate;
    }

    /**
     * Picks the largest fitting unit by integer division. For example, 7200 seconds is 120
     * minutes, which is not under 60, so it becomes 2 hours, which is under 24, giving "2" plus
     * the separator plus "h". A month counts as 4 weeks and a year as 12 such months. A gap under
     * 60 seconds gives "just now", and a negative gap gives "0".
     */
    public String getTimePassedStr(String old_time_str, String space_between_words) {

        int temp_time =0;
        long seconds_till_now = getTimePassedMillisec(old_time_str) / 1000;

        String time_passed_str = "";


        if (seconds_till_now < 60) {
            temp_time = (int) seconds_till_now;
            time_passed_str = "just now";
            if (temp_time < 0)
                time_passed_str = "0";


        } else if (seconds_till_now / 60 < 60) {
            temp_time = (int) seconds_till_now / 60;
            time_passed_str = "" + temp_time + space_between_words +"min";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"min";
            }

        } else if ((seconds_till_now / 60 / 60) < 24) {
            temp_time = (int) seconds_till_now / 60 / 60;
            time_passed_str = "" + temp_time + space_between_words +"h";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"h";
            }

        } else if ((seconds_till_now / 60 / 60 / 24) < 7) {
            temp_time = (int) seconds_till_now / 60 / 60 / 24;
            time_passed_str = "" + temp_time + space_between_words +"d";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"d";
            }
        } else if ((seconds_till_now / 60 / 60 / 24 / 7) < 4) {
            temp_time = (int) seconds_till_now / 60 / 60 / 24 / 7;
            time_passed_str = "" + temp_time + space_between_words +"w";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"w";
            }
        } else if (((seconds_till_now / 60 / 60 / 24 / 7) / 4) < 12) {
            temp_time = (int) seconds_till_now / 60 / 60 / 24 / 7 / 4;
            time_passed_str = "" + temp_time + space_between_words +"m";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"m";
            }
        } else {
            temp_time = (int) seconds_till_now / 60 / 60 / 24 / 7 / 4 / 12;
            time_passed_str = "" + temp_time + space_between_words +"y";
            if (temp_time == 1) {
                time_passed_str = "" + temp_time + space_between_words +"y";
            }
        }
        return time_passed_str;
    }

    /**
     * Returns 0 when parsing fails, which getTimePassedStr then reports as just now.
     */
    public long getTimePassedMillisec(String old_time_str) {

        long old_time_mil;
        long return_value;

        try {
            SimpleDateFormat date_format = new SimpleDateFormat(date_format_string);
            Date date = date_format.parse(old_time_str);
            old_time_mil = date.getTime();
            long now = getCurrentTime();
            return_value = now - old_time_mil;

        } catch (ParseException e) {
            e.printStackTrace();
            return_value = 0;

        }
        return return_value;
    }

    /**
     * The parsed timestamp sits one zone offset early, so subtracting the same offset here makes
     * the difference a real elapsed time; at UTC+2, 7,200,000 ms are subtracted.
     */
    public long getCurrentTime() {
        Date temp_d1 = new Date();
        TimeZone tz = TimeZone.getDefault();
        long now = temp_d1.getTime();
        int offset_from_utc = tz.getOffset(temp_d1.getTime());
        now -= offset_from_utc;

        return now;
    }

}
