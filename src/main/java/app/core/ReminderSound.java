/*
 * Pairs each reminder sound choice with a stored index and a raw audio resource. getSoundNames
 * lists labels in index order, so a picked list position converts directly through fromIndex.
 */
package app.core;

import android.content.Context;

import com.albetix.albetixConsole.R;

/** Enum mapping a sound selection to its raw audio resource. */
public enum ReminderSound {
	/**
	 * Off carries 0 in place of a raw resource id.
	 */
	Off(0, 0),
	Retro(1, R.raw.ring),
	SimpleRing(2, R.raw.ring2),
	Chimes(3, R.raw.ring3),
	SoftSynth(4, R.raw.ring4),
	DinnerChime(5, R.raw.ring5),
	Flute(6, R.raw.ring6);

	public final int rawResId;
	public final int index;
	ReminderSound(int index, int rawResId) {
		this.index = index;
		this.rawResId = rawResId;
	}

	/**
	 * Unknown indexes, such as 9, fall back to Off.
	 */
	public static ReminderSound fromIndex(int i) {
		switch (i) {
			case 1:
				return Retro;
			case 2:
				return SimpleRing;
			case 3:
				return Chimes;
			case 4:
				return SoftSynth;
			case 5:
				return DinnerChime;
			case 6:
				return Flute;
			case 0:
			default:
				return Off;
		}
	}

	public static String[] getSoundNames(Context context) {
		return new String[]{
				context.getString(R.string.sound_off),
				context.getString(R.string.sound_retro),
				context.getString(R.string.sound_simple_ring),
				context.getString(R.string.sound_chimes),
				context.getString(R.string.sound_soft_synth),
				context.getString(R.string.sound_dinner_chime),
				context.getString(R.string.sound_flute)
		};
	}
}
