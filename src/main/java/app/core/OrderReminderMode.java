/*
 * Lists the three order reminder choices with stable indexes. getReminderNames returns labels in
 * index order, so an index is also a list position.
 */
package app.core;

import android.content.Context;

import com.albetix.albetixConsole.R;

/** Enum describing available order reminder behaviors. */
public enum OrderReminderMode {
	PopupAndPrint(0),
	Popup(1),
	Print(2);
	public final int index;
	OrderReminderMode(int index) {
		this.index = index;
	}

	/**
	 * Any unknown index, e.g. -1 or 7, falls back to PopupAndPrint.
	 */
	public static OrderReminderMode fromIndex(int i) {
		switch (i) {
			case 1:
				return Popup;
			case 2:
				return Print;
			case 0:
			default:
				return PopupAndPrint;
		}
	}

	public static String[] getReminderNames(Context context) {
		return new String[]{
				context.getString(R.string.advanced_order_reminder_show_popup_and_print),
				context.getString(R.string.advanced_order_reminder_show_popup),
				context.getString(R.string.advanced_order_reminder_print)
		};
	}
}
