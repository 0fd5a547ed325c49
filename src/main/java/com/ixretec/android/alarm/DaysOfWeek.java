package com.ixretec.android.alarm;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixretec.android.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Days of week code as a single int.
 * 
 */
public final class DaysOfWeek implements Parcelable {
	/**
	 * Bit i of the mask is Monday-based day index i, so MON is bit 0 and SUN is bit 6; the mask
	 * fits in seven bits.
	 */
	public static final int MON = (1 << 0);
	public static final int TUE = (1 << 1);
	public static final int WED = (1 << 2);
	public static final int THU = (1 << 3);
	public static final int FRI = (1 << 4);
	public static final int SAT = (1 << 5);
	public static final int SUN = (1 << 6);

	public static final int ALL_SELECTED = 0x7f;
	public static final int NONE_SELECTED = 0x00;

	// Bitmask of all repeating days
	private int mDays;

	/**
	 * Maps bit index to Calendar constant, so DAY_MAP[6] is Calendar.SUNDAY although Calendar
	 * counts Sunday as 1.
	 */
	private static int[] DAY_MAP = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
		Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY, };

	public DaysOfWeek(int days) {
		mDays = days;
	}

	protected DaysOfWeek(Parcel pParcel) {
		mDays = pParcel.readInt();
	}

	public static final Parcelable.Creator<DaysOfWeek> CREATOR = new Parcelable.Creator<DaysOfWeek>() {
		public DaysOfWeek createFromParcel(Parcel parcel) {
			return new DaysOfWeek(parcel);
		}

		public DaysOfWeek[] newArray(int size) {
			return new DaysOfWeek[size];
		}
	};

	/**
	 * Returns the localized string representation of the member days. e.g. in
	 * en_us locale, this would return "Mon, Tue, Wed" for a DaysOfWeek
	 * instance with MON, TUE, and WED selected.
	 * 
	 * @param context
	 *            A context with which to retrive locale data.
	 * @param showNever
	 *            If the currently selected days is 0, return never instead of
	 *            blank.
	 * @return String of member days concatenated together, shortened when
	 *         more than one day is set.
	 */
	public String toString(Context context, boolean showNever) {
		StringBuilder ret = new StringBuilder();

		// no days
		if (mDays == 0) {
			return showNever ? context.getText(R.string.alarm_never).toString() : "";
		}

		// every day
		if (mDays == 0x7f) {
			return context.getText(R.string.alarm_everyday).toString();
		}

		// count selected days
		int dayCount = 0, days = mDays;
		// A negative mask would skip this count entirely; only values in 0..0x7f give a correct
		// dayCount.
		while (days > 0) {
			if ((days & 1) == 1) {
				dayCount++;
			}
			days >>= 1;
		}

		// short or long form?
		DateFormatSymbols dfs = new DateFormatSymbols();
		// More than one day uses short names, e.g. "Mon, Wed"; a single day is spelled out in
		// full.
		String[] dayList = (dayCount > 1) ? dfs.getShortWeekdays() : dfs.getWeekdays();

		// selected days
		for (int i = 0; i < 7; i++) {
			if ((mDays & (1 << i)) != 0) {
				ret.append(dayList[DAY_MAP[i]]);
				// The separator is appended only while selected days remain, so none trails the
				// last name.
				dayCount -= 1;
				if (dayCount > 0) {
					ret.append(context.getText(R.string.day_concat));
				}
			}
		}
		return ret.toString();
	}

	/**
	 * @param day
	 *            bit index of the day, 0 for Monday up to 6 for Sunday
	 * @return boolean if that day is set in the instance.
	 */
	public boolean isSet(int day) {
		// For day 6 the test is mDays & 64, which stays positive; day must be 0..6.
		return ((mDays & (1 << day)) > 0);
	}

    /**
     * @param day
     *            DaysOfWeek day, e.g. DaysOfWeek.MON, DaysOfWeek.THU
     *            can be an Integer OR'd together
     * @return boolean if that day is set in the instance.
     */
    public boolean isDaySet(int day) {
        // Any overlap counts, so isDaySet(MON | TUE) is true when either day is set.
        int mask = (this.mDays & day);
        return (mask > 0);
    }

	/**
	 * Takes a mask such as DaysOfWeek.FRI, unlike set(int, boolean), which takes a bit index.
	 */
	public int setDay(int day, boolean set) {
		if (set) {
			mDays |= day;
		} else {
			mDays &= ~day;
		}
		return mDays;
	}

    public void set(int day, boolean set) {
        if (set) {
            mDays |= (1 << day);
        } else {
            mDays &= ~(1 << day);
        }
    }

	/**
	 * copy days of week.
	 * 
	 * @param dow
	 *            is the DaysOfWeek object to copy
	 */
	public void set(DaysOfWeek dow) {
		this.mDays = dow.mDays;
	}

	/**
	 * set days of week from a bitmask.
	 *
	 * @param dowMask
	 *            bitmask
	 */
	public void set(int dowMask) {
		this.mDays = dowMask;
	}

	public int getCoded() {
		return mDays;
	}

	/**
	 * @return true if any days are set, false otherwise
	 */
	public boolean isRepeatSet() {
		return mDays != 0;
	}

	/**
	 * returns number of days from today until next alarm
	 * 
	 * @param c
	 *            must be set to today
	 */
	public int getNextAlarm(Calendar c) {
		// With no repeat days there is no next alarm, so -1 is returned instead of a day count.
		if (mDays == 0) {
			return -1;
		}

		// Converts Calendar's Sunday=1..Saturday=7 to Monday=0 indexing: Monday 2 gives (2+5)%7 =
		// 0, Sunday 1 gives 6.
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;

		int day = 0;
		int dayCount = 0;
		for (; dayCount < 7; dayCount++) {
			day = (today + dayCount) % 7;
			if (isSet(day)) {
				break;
			}
		}
		// Returns 0 when today is set, otherwise days ahead, at most 6 since the mask is non-zero.
		return dayCount;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel pDest, int pFlags) {
		pDest.writeInt(mDays);
	}
}
