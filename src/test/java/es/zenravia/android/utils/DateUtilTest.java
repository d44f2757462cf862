/*
 * Checks two plain-Java helpers. DateUtil is checked for truncating a time to the minute,
 * formatting day and month (with zeroed text for null) and moving a calendar to GMT. STNetListener
 * is checked for keeping duplicate consumers and removing one entry per call.
 */
package es.zenravia.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import es.zenravia.net.STNetConsumer;
import es.zenravia.net.STNetListener;

/**
 * The plain-Java utilities: DateUtil and the STNetProducer consumer list.
 */
public class DateUtilTest {

	@Test
	public void datesAreTruncatedFormattedAndMovedToGmt() {
		Calendar c = Calendar.getInstance();
		c.set(2024, Calendar.MARCH, 5, 10, 15, 42);
		c.set(Calendar.MILLISECOND, 500);
		Calendar minute = (Calendar) c.clone();
		minute.set(Calendar.SECOND, 0);
		minute.set(Calendar.MILLISECOND, 0);
		// longToDate drops seconds and milliseconds: 10:15:42.500 comes back as 10:15:00.000, so
		// the expected value is the same calendar with those two fields zeroed.
		assertEquals(minute.getTime(), DateUtil.longToDate(c.getTimeInMillis()));
		assertEquals("05/03 10:15", DateUtil.getDayMonthAndHour(c.getTime()));
		assertEquals("05/03", DateUtil.getDayAndMonth(c.getTime()));
		assertEquals("00/00 00:00", DateUtil.getDayMonthAndHour(null));
		assertEquals("00/00", DateUtil.getDayAndMonth(null));

		Calendar madrid = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid"));
		// clear() resets every field, milliseconds included, so the set below gives an exact
		// instant.
		madrid.clear();
		madrid.set(2024, Calendar.JULY, 1, 12, 0, 0);
		Calendar gmt = DateUtil.convertToGmt(madrid);
		assertEquals(TimeZone.getTimeZone("GMT"), gmt.getTimeZone());
		// July in Madrid is two hours ahead of GMT; the result's instant is the Madrid one moved
		// back by those two hours, so the GMT calendar reads 8 rather than 12.
		assertEquals(madrid.getTimeInMillis() - 2 * 3600000L, gmt.getTimeInMillis());
		assertEquals(8, gmt.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void producerKeepsDuplicateConsumersAndDropsOneAtATime() {
		STNetListener producer = new STNetListener();
		STNetConsumer consumer = new STNetConsumer() {
			@Override
			public void consumeData(Object data) {
			}
		};
		assertFalse(producer.removeConsumer(consumer));
		producer.addConsumer(consumer);
		producer.addConsumer(consumer);
		// The two adds left two entries, so removal succeeds twice and only the third call returns
		// false.
		assertTrue(producer.removeConsumer(consumer));
		assertTrue(producer.removeConsumer(consumer));
		assertFalse(producer.removeConsumer(consumer));
	}
}
