/*
 * Checks DateUtil. Buddhist-era dates become ISO Christian dates with the year lowered by 543, so
 * 29/02/2567 gives 2024-02-29, keeping the leap day. Plain dates are reformatted, empty input
 * gives empty output, and a date and time join into an instant.
 */
package pcc.etax.soap.etaxsoap.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.Instant;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilTest {

	@Test
	void convertsDates() throws Exception {
		assertEquals("2023-12-25", DateUtil.convertDDMMYYYYBuddhistYearToYYYYMMDDChristianYear("25/12/2566"));
		assertEquals("2024-02-29", DateUtil.convertDDMMYYYYBuddhistYearToYYYYMMDDChristianYear("29/02/2567"));
		assertEquals("2023-12-25", DateUtil.convertDateFormat("25-12-2023", DateUtil.DATE_FORMAT_DD_MM_YYYY_1, DateUtil.DATE_FORMAT_YYYY_MM_DD_1));
		assertEquals("", DateUtil.convertDDMMYYYYBuddhistYearToYYYYMMDDChristianYear(""));
		assertEquals("", DateUtil.convertDateFormat("", DateUtil.DATE_FORMAT_DD_MM_YYYY_1, DateUtil.DATE_FORMAT_YYYY_MM_DD_1));

		TimeZone defaultZone = TimeZone.getDefault();
		try {
			// The default zone is pinned to UTC and restored in finally, so the expected instant
			// does not depend on the machine's zone: 10:30 on that date comes back as 17:30Z,
			// seven hours later.
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			assertEquals(Date.from(Instant.parse("2023-12-25T17:30:00Z")),
					DateUtil.concatStartDateAndStartTimeWithGMT("25/12/2023", "10:30", DateUtil.GMT_PLUS_7));
		} finally {
			TimeZone.setDefault(defaultZone);
		}
	}
}
