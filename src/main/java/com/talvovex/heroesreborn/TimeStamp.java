/*
 * Converts, compares, formats and parses epoch times. Its local values are UTC epoch milliseconds
 * shifted by the device zone's offset, so reading them as UTC shows local wall-clock time.
 * convertUTCToLocal and convertLocalToUTC add or remove that shift, and Miliseconds and Seconds
 * return the current time shifted this way. The day and month comparisons, the weekday helper and
 * the formatters take timestamps in seconds, while the parsers take a date string and a pattern.
 */
package com.talvovex.heroesreborn;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeStamp {
	/**
	 * Shared UTC zone used by the calendars and formatters below, looked up once at class load.
	 */
	private static TimeZone utc_tz = TimeZone.getTimeZone( "UTC" );
        private static final String TAG = TimeStamp.class.getSimpleName();
	
	/**
	 * With the device zone at UTC+7 and no daylight time: mili 0 loses UTC's raw offset of 0,
	 * skips the DST step because UTC never observes it, then gains 25,200,000 ms, returning
	 * 25200000.
	 */
	public static long convertUTCToLocal(long mili) {
		Calendar source = Calendar.getInstance( utc_tz );
        source.setTimeInMillis( mili );
        // Extract the source and destination TimeZone objects
        TimeZone fromTimeZone = utc_tz;
        TimeZone toTimeZone = TimeZone.getDefault();

        // Take away the source TimeZone offset from the source Calendar...
        source.add( Calendar.MILLISECOND, fromTimeZone.getRawOffset() * -1 );

        // ... and take away a DST offset if necessary
        if( fromTimeZone.inDaylightTime( source.getTime() ) )
        {
            // source's zone is utc_tz here, the same as fromTimeZone.
            source.add( Calendar.MILLISECOND, source.getTimeZone().getDSTSavings() * -1 );
        }

        // Add on the destination TimeZone offset
        source.add( Calendar.MILLISECOND,  toTimeZone.getRawOffset() );

        // ... and again add on a DST offset if necessary
        if( toTimeZone.inDaylightTime( source.getTime() ) )
        {
            // DST is tested on the already shifted instant, so near a transition the shifted time
            // decides whether the extra savings apply.
            source.add( Calendar.MILLISECOND, toTimeZone.getDSTSavings() );
        }

        return source.getTimeInMillis();
	}
	
	/**
	 * Inverse of convertUTCToLocal: at UTC+7 without daylight time, 25200000 returns 0. When the
	 * device zone is in daylight time at the shifted instant, its DST savings are subtracted as
	 * well.
	 */
	public static long convertLocalToUTC(long mili) {
		Calendar source = Calendar.getInstance( TimeZone.getDefault() );
        source.setTimeInMillis( mili );
        // Extract the source and destination TimeZone objects
        TimeZone fromTimeZone = TimeZone.getDefault();
        TimeZone toTimeZone = utc_tz;

        // Take away the source TimeZone offset from the source Calendar...
        source.add( Calendar.MILLISECOND, fromTimeZone.getRawOffset() * -1 );

        // ... and take away a DST offset if necessary
        if( fromTimeZone.inDaylightTime( source.getTime() ) )
        {
            // source's zone is the default zone here, so this equals fromTimeZone.getDSTSavings().
            source.add( Calendar.MILLISECOND, source.getTimeZone().getDSTSavings() * -1 );
        }

        // Add on the destination TimeZone offset
        source.add( Calendar.MILLISECOND,  toTimeZone.getRawOffset() );

        // ... and again add on a DST offset if necessary
        if( toTimeZone.inDaylightTime( source.getTime() ) )
        {
            source.add( Calendar.MILLISECOND, toTimeZone.getDSTSavings() );
        }

        return source.getTimeInMillis();
	}
	
	/**
	 * Epoch milliseconds from the system clock, independent of time zone.
	 */
	public static long MilisecondsUTC() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Current time shifted to the device zone through convertUTCToLocal.
	 */
	public static long Miliseconds() {
		return convertUTCToLocal(MilisecondsUTC());
	}

        /// Get time UTC in seconds
    public static long SecondsUTC() {
            // Integer division drops the milliseconds.
            return MilisecondsUTC()/1000;
    }
    
        /// Get local time in seconds
    public static long Seconds() {
            return Miliseconds()/1000;
    }
    
    /**
     * Takes seconds, multiplies them by 1000 and treats the inputs as local-shifted values, then
     * orders them by year, month and day of month. It returns 1 if the first day is later, -1 if
     * earlier and 0 for the same day.
     */
    public static int compareTimeStamByDay(long timeStame1,long timeStame2) {
        
        timeStame1 = convertLocalToUTC(timeStame1 * 1000);
        timeStame2 = convertLocalToUTC(timeStame2 * 1000);
        
        // The Calendar only turns milliseconds into a Date. The deprecated Date getters below read
        // fields in the JVM default zone, not this Calendar's UTC zone.
        Calendar calendar = Calendar.getInstance(utc_tz);
        calendar.setTimeInMillis(timeStame1);
        Date date_1 = calendar.getTime();
        calendar.setTimeInMillis(timeStame2);
        Date date_2 = calendar.getTime();
        if (date_1.getYear() > date_2.getYear()) {
            return 1;
        }

        if (date_1.getYear() < date_2.getYear()) {
            return -1;
        }

        if (date_1.getMonth() > date_2.getMonth()) {
            return 1;
        }

        if (date_1.getMonth() < date_2.getMonth()) {
            return -1;
        }

        if (date_1.getDate() > date_2.getDate()) {
            return 1;
        }

        if (date_1.getDate() < date_2.getDate()) {
            return -1;
        }      
        return 0;
    }
    
    /**
     * Takes seconds like compareTimeStamByDay but returns only 1 or 0. It returns 1 when the first
     * falls in a later year, or in the same year and a later month, and 0 otherwise, including for
     * earlier months.
     */
    public static int compareTimeStamByMonth(long timeStame1,long timeStame2) {

        timeStame1 = convertLocalToUTC(timeStame1 * 1000);
        timeStame2 = convertLocalToUTC(timeStame2 * 1000);
        Calendar calendar = Calendar.getInstance(utc_tz);
        calendar.setTimeInMillis(timeStame1);
        Date date_1 = calendar.getTime();
        calendar.setTimeInMillis(timeStame2);
        Date date_2 = calendar.getTime();
        if (date_1.getYear() > date_2.getYear()) {
            return 1;
        }

        if (date_1.getYear() < date_2.getYear()) {
            return 0;
        }

        if (date_1.getMonth() > date_2.getMonth()) {
            return 1;
        }

        if (date_1.getMonth() > date_2.getMonth()) {
            return 0;
        }

        return 0;
    }
    
            /// 1: sunday -> 7: saturday
    public static int getWeekday(long timestamp) {
        // Seconds become milliseconds and are read in UTC; for example, timestamp 0 gives 5
        // (Thursday).
        timestamp = timestamp * 1000;
        Calendar calendar = Calendar.getInstance(utc_tz);
        calendar.setTimeInMillis(timestamp);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
    
    /**
     * Formats the current instant with the formatter's default zone; the Calendar's zone plays no
     * part.
     */
    public static String  getLocalDateNow(){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return  sdf.format(calendar.getTime());
    }
        
    /**
     * Same as getLocalDateNow plus hour, minute and second, with HH as the 24-hour clock.
     */
    public static String getLocalDateNowFullString(){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(calendar.getTime());
    }
    /** +[timestamp]: TimeZone utc_+00:00 **/
    public static String getLocalDateNow(long timestamp){
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        
        // Seconds become milliseconds. The Calendar's default zone has no effect because only
        // getTime is used.
        calendar.setTimeInMillis(1000 * timestamp);        
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The string shows the UTC calendar day of the timestamp; for example, 0 and 86399 give
        // the same day and 86400 gives the next.
        sdf.setTimeZone(utc_tz);
        return sdf.format(calendar.getTime());
    }
    
            
    /** +[timestamp]: TimeZone utc_+00:00 **/
    public static String getLocalDateNowFullString(long timestamp){
        
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        
        calendar.setTimeInMillis(1000 * timestamp);        
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Same UTC rendering with the time of day; for example, timestamp 3661 ends in 01:01:01.
        sdf.setTimeZone(utc_tz);
        return sdf.format(calendar.getTime());
    }
    
    /**
     * Parses with the caller's pattern in the default zone and returns real epoch milliseconds,
     * not a local-shifted value. At UTC+7, a string for midnight of the epoch day returns
     * -25200000.
     */
    public static long getLocalTimeFromString(String stringTime,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(TimeZone.getDefault());
        // Stays 0 when parsing fails, after the error is logged.
        long mili = 0;
        try {
            Date date = sdf.parse(stringTime);
            mili =  date.getTime();
        } catch (ParseException ex) {
           Log.e(TAG, ex.getMessage());
        }
        return mili ; /// local time.
    }
    
    /**
     * Same parse in UTC, so midnight of the epoch day returns 0 and the next midnight returns
     * 86400000. It returns 0 on failure.
     */
    public static long getUTCTimeFromString(String stringTime,String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(utc_tz);
        long mili = 0;
        try {
            Date date = sdf.parse(stringTime);
            mili =  date.getTime();
        } catch (ParseException ex) {
           Log.e(TAG, ex.getMessage());
        }
        return mili;
    }
}
