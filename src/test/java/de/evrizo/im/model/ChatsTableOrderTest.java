/*
 * Checks the sort order of the chats table by inserting day rows and chat rows out of order into a
 * SortedArrayList. The list uses ChatsListAdapterData's comparator, and the test adds rows both
 * directly and in batch mode. Rows are matched by name only, so removal can use a new row that
 * shares just the name.
 */
package de.evrizo.im.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.evrizo.im.model.ChatsListAdapterData.IChatsBaseAdapterRow;
import de.evrizo.im.util.SortedArrayList;

/** The chats table in the by-day style: each day's row first, then its chats newest first. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTableOrderTest {

	/**
	 * One hour in milliseconds: 3,600,000.
	 */
	private static final long HOUR = 3600 * 1000L;

	/**
	 * Expected order puts today's day row first, then today's chats newest first, then yesterday's
	 * day row and its chats.
	 */
	@Test
	public void keepsDaysAndChatsInOrderInAndOutOfBatchMode() {
		Calendar noon = Calendar.getInstance();
		// Noon on a fixed date keeps an hour either side on the same day: today minus HOUR is
		// 11:00, and yesterday minus HOUR is 11:00 the day before. Calendar.set leaves the
		// milliseconds of the current time in place, but all times share them.
		noon.set(2024, Calendar.MAY, 15, 12, 0, 0);
		long today = noon.getTimeInMillis();
		noon.add(Calendar.DAY_OF_MONTH, -1);
		long yesterday = noon.getTimeInMillis();
		SortedArrayList<IChatsBaseAdapterRow> table = new SortedArrayList<IChatsBaseAdapterRow>(
				ChatsListAdapterData.getComparator(ChatSortParameter.TIME_ASCENDING));
		// A group row with the day's own timestamp stands for the day heading.
		Row yesterdayRow = new Row("yesterday", true, yesterday);
		Row oldChat = new Row("old", false, yesterday - HOUR);
		Row todayRow = new Row("today", true, today);
		Row newChat = new Row("new", false, today + HOUR);
		Row earlyChat = new Row("early", false, today - HOUR);

		// Chats go in before their day rows, so the order shown depends on the comparator and not
		// on insertion order.
		table.add(oldChat);
		table.add(yesterdayRow);
		table.add(earlyChat);
		table.add(todayRow);
		assertEquals(Arrays.asList(todayRow, earlyChat, yesterdayRow, oldChat), table);

		// The row added in batch mode must end up in its sorted place, between today's heading and
		// the 11:00 chat, once batch mode stops.
		table.startBatchMode();
		table.add(newChat);
		table.stopBatchMode();
		assertEquals(Arrays.asList(todayRow, newChat, earlyChat, yesterdayRow, oldChat), table);

		// The probe's date of 0 differs from earlyChat's, so this removes "early" only because
		// Row.equals compares names alone.
		table.remove(new Row("early", false, 0));
		assertEquals(Arrays.asList(todayRow, newChat, yesterdayRow, oldChat), table);
	}

	/**
	 * A minimal row for the table, carrying only a name, a group flag and a date.
	 */
	private static class Row implements IChatsBaseAdapterRow {
		private final String name;
		private final boolean group;
		private final Date date;

		Row(String name, boolean group, long time) {
			this.name = name;
			this.group = group;
			this.date = new Date(time);
		}

		/**
		 * No value object is needed for sorting, so it is null.
		 */
		public Object getValueObject() {
			return null;
		}

		public String getName() {
			return name;
		}

		public Date getLastModified() {
			return date;
		}

		public boolean isGroup() {
			return group;
		}

		@Override
		public boolean equals(Object o) {
			// Equality by name alone is what lets remove find a row from a probe with a different
			// date.
			return o instanceof Row && ((Row) o).name.equals(name);
		}

		@Override
		public String toString() {
			// The name alone makes a failing list assertion readable.
			return name;
		}
	}
}
