/*
 * Maps the same sounds as the reminder choices but without an Off entry, so each index here is one
 * lower than that sound's reminder index. For example, Chimes is 2 here and 3 there.
 */
package app.core;

import android.content.Context;

import com.albetix.albetixConsole.R;

/** Enum mapping a sound selection to its raw audio resource. */
public enum RingtoneSound {
	Retro(0, R.raw.ring),
	SimpleRing(1, R.raw.ring2),
	Chimes(2, R.raw.ring3),
	SoftSynth(3, R.raw.ring4),
	DinnerChime(4, R.raw.ring5),
	Flute(5, R.raw.ring6);
	public final int rawResId;
	public final int index;
	RingtoneSound(int index, int rawResId) {
		this.index = index;
		this.rawResId = rawResId;
	}

	/**
	 * Unknown indexes fall back to Retro, the first entry.
	 */
	public static RingtoneSound fromIndex(int i) {
		switch (i) {
			case 1:
				return SimpleRing;
			case 2:
				return Chimes;
			case 3:
				return SoftSynth;
			case 4:
				return DinnerChime;
			case 5:
				return Flute;
			case 0:
			default:
				return Retro;
		}
	}

	public static String[] getSoundNames(Context context) {
		return new String[]{
				context.getString(R.string.sound_retro),
				context.getString(R.string.sound_simple_ring),
				context.getString(R.string.sound_chimes),
				context.getString(R.string.sound_soft_synth),
				context.getString(R.string.sound_dinner_chime),
				context.getString(R.string.sound_flute)
		};
	}
}
