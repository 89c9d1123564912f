package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;

/**
 * Loads typefaces from the app's assets once and keeps them for the life of the process.
 */
public abstract class FontHelper {
	/**
	 * Keyed by asset path.
	 */
	private static final HashMap typefaces=new HashMap();

	public static synchronized Typeface loadTypeface(Context context, String assetPath){
		Typeface typeface=(Typeface)typefaces.get(assetPath);
		if(typeface==null){
			typeface=Typeface.createFromAsset(context.getAssets(), assetPath);
			typefaces.put(assetPath, typeface);
		}
		return typeface;
	}

	public static void applyTypeface(TextView view, Typeface typeface){
		view.setTypeface(typeface);
	}
}
