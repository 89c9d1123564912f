package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.w_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.v_2;

import i1.j_2;
import i1.k_2;

/**
 * Check box that can tint itself from three theme colors. The constructor only stores the flag,
 * and onAttachedToWindow acts on it.
 */
public class MaterialThemeCheckBox extends w_2 {
	private boolean useMaterialThemeColors;
	private ColorStateList materialTintList;
	private static final int defStyleRes = j_2.p;
	/**
	 * Rows pair by index with checkBoxColors below. ColorStateList uses the first row that
	 * matches, so every row names both the enabled and checked states, which keeps the rows
	 * mutually exclusive.
	 */
	private static final int[][] tintStates={{android.R.attr.state_enabled,android.R.attr.state_checked}, {android.R.attr.state_enabled,-android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled,-android.R.attr.state_checked}};
	public MaterialThemeCheckBox(Context context, AttributeSet attrs){
		this(context, attrs, i1.a_2.G);
	}

	private ColorStateList getMaterialThemeColorsTintList(){
		// Built once on first use and then reused, so a later theme change does not rebuild it.
		if(materialTintList==null){
			int colorControlActivated=o1.a_2.d(this, i1.a_2.f);
			int colorOnSurface=o1.a_2.d(this, i1.a_2.i);
			int colorSurface=o1.a_2.d(this, i1.a_2.l);
			int[] checkBoxColors=new int[tintStates.length];
			// The float argument per row is 1.0 for enabled+checked, 0.54 for enabled+unchecked
			// and 0.38 for both disabled rows.
			checkBoxColors[0]=o1.a_2.j(colorSurface, colorControlActivated, 1.0f);
			checkBoxColors[1]=o1.a_2.j(colorSurface, colorOnSurface, 0.54f);
			checkBoxColors[2]=o1.a_2.j(colorSurface, colorOnSurface, 0.38f);
			checkBoxColors[3]=o1.a_2.j(colorSurface, colorOnSurface, 0.38f);
			materialTintList=new ColorStateList(tintStates, checkBoxColors);
		}
		return materialTintList;
	}

	@Override protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		if(useMaterialThemeColors && c_2.b(this)==null){
			setUseMaterialThemeColors(true);
		}
	}

	/**
	 * Passing false hands null in place of the list, but the cached list is kept for a later true.
	 */
	public void setUseMaterialThemeColors(boolean useMaterialThemeColors){
		this.useMaterialThemeColors=useMaterialThemeColors;
		if(useMaterialThemeColors){
			c_2.d(this, getMaterialThemeColorsTintList());
		}else{
			c_2.d(this, null);
		}
	}

	public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr){
		super(c2.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
		Context appContext=getContext();
		TypedArray attr=v_2.i(
			appContext,
			attrs,
			k_2.C3,
			defStyleAttr,
			defStyleRes
		);
		if(attr.hasValue(k_2.D3)){
			c_2.d(
				this,
				w1.c_2.a(
					appContext,
					attr,
					k_2.D3
				)
			);
		}
		// Only stored here; no tint from this flag is set in the constructor.
		useMaterialThemeColors=attr.getBoolean(k_2.E3, false);
		// attr must not be read after recycling, so this stays after the last read.
		attr.recycle();
	}
}
