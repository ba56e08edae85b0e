/*
 * Static date helpers tied to the Asia/Bangkok zone and a few dd/MM/yyyy and yyyy-MM-dd patterns.
 * Some use java.time formatters and others use SimpleDateFormat, created anew on each call.
 * SOAPUtils takes the instant for its header Timestamp from getDateWithZoneBangkok.
 */
package pcc.etax.soap.etaxsoap.utility;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.springframework.util.StringUtils;

public class DateUtil {

  public static final String DATE_FORMATTER_yyyyMMddHHmmssSSS = "yyyyMMddHHmmssSSS";
  public static final String DATE_FORMATTER_yyyyMMddHHmmss = "yyyy-MM-dd HH:mm:ss";
  public static final String ZONE_ASIA_BANGKOK = "Asia/Bangkok";
  public static final String GMT_PLUS_7 = "GMT+7";
  public static final String DATE_FORMAT_DD_MM_YYYY_1  = "dd-MM-yyyy";
  public static final String DATE_FORMAT_DD_MM_YYYY_2 = "dd/MM/yyyy";
  public static final String DATE_FORMAT_YYYY_MM_DD_1 = "yyyy-MM-dd";

  /**
   * Reads dd/MM/yyyy with a Buddhist-era year and returns it as yyyy-MM-dd in the ISO calendar.
   * For example, year 2567 comes out as 2024, which is 543 less, and the day and month keep their
   * values. Null or empty input returns an empty string, and malformed input throws
   * DateTimeParseException.
   */
  public static String convertDDMMYYYYBuddhistYearToYYYYMMDDChristianYear(String input) {
    if (StringUtils.isEmpty(input)) { return ""; }
    LocalDate localDate = LocalDate.parse(input, DateTimeFormatter.ofPattern(DATE_FORMAT_DD_MM_YYYY_2).withChronology(java.time.chrono.ThaiBuddhistChronology.INSTANCE));
    return localDate.format(DateTimeFormatter.ofPattern(DATE_FORMAT_YYYY_MM_DD_1));
  }

  public static Date getCurrentDatetimeSql() {
    java.util.Date today = new java.util.Date();
    return new Date(today.getTime());
  }

  /**
   * Returns the last day of the current month and keeps the current time of day. From January
   * 31st, adding a month clamps to the end of February, setting the date to 1 gives February 1st,
   * and subtracting a day gives back January 31st.
   */
  public static java.util.Date getLastDayofMonth() {
    java.util.Date today = new java.util.Date();
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(today);
    calendar.add(Calendar.MONTH, 1);
    calendar.set(Calendar.DATE, 1);
    calendar.add(Calendar.DATE, -1);
    java.util.Date lastDayOfMonth = calendar.getTime();
    return lastDayOfMonth;
  }

  /**
   * Converting the current instant to Bangkok local time and back in the same zone cancels out, so
   * the result is the current instant.
   */
  public static java.util.Date getDateWithZoneBangkok() {
    ZoneId defaultZoneId = ZoneId.of(ZONE_ASIA_BANGKOK);
    LocalDateTime ldt = LocalDateTime.ofInstant(new java.util.Date().toInstant(), defaultZoneId);
    ZonedDateTime zdt = ldt.atZone(defaultZoneId);
    return java.util.Date.from(zdt.toInstant());
  }

  /**
   * Formats the current Bangkok wall-clock time. An invalid pattern throws
   * IllegalArgumentException.
   */
  public static String getDateFormatter(String pattern) {
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
    return LocalDateTime.now(ZoneId.of(ZONE_ASIA_BANGKOK)).format(formatter);
  }
  
  /**
   * Parses to a LocalDate, so inFormat must yield a full date. Null or empty input gives an empty
   * string.
   */
  public static String convertDateFormat(String input, String inFormat, String outFormat) {
    if (StringUtils.isEmpty(input)) { return ""; }
    LocalDate localDate = LocalDate.parse(input, DateTimeFormatter.ofPattern(inFormat));
    return localDate.format(DateTimeFormatter.ofPattern(outFormat));
  }
  
  /**
   * Returns eight digits for year, month and day in the JVM default zone, not the year alone.
   */
  public static String getYearFromDate(java.util.Date date) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
    return simpleDateFormat.format(date); 
  }
  
  /**
   * Joins a dd/MM/yyyy date and an HH:mm time, then shifts the wall clock from the JVM zone to
   * gmt. The text is parsed in the default zone, formatted in gmt, and parsed again in the default
   * zone. With the JVM zone on UTC and gmt set to GMT+7, 08:30 becomes 15:30 on the same day.
   */
  public static java.util.Date concatStartDateAndStartTimeWithGMT(
      String startDate, String startTime, String gmt) throws ParseException {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    String convertDate = DateUtil.convertDateFormat(
        startDate, DATE_FORMAT_DD_MM_YYYY_2, DATE_FORMAT_YYYY_MM_DD_1);
    SimpleDateFormat gmtFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    gmtFormatter.setTimeZone(TimeZone.getTimeZone(gmt));
    return formatter.parse(gmtFormatter.format(formatter.parse(convertDate + " " + startTime + ":00")));
  }

}
