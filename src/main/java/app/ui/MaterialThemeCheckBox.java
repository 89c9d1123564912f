/*
 * A checkbox that can tint its box with colors taken from the Material theme. The constructor
 * wraps the context in the Material theme overlay, applies any buttonTint from XML, and records
 * the useMaterialThemeColors attribute. onAttachedToWindow then applies the theme tint only if no
 * tint is set yet, and the theme tint list is built once and cached.
 */
package app.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {
	private boolean useMaterialThemeColors;
	private ColorStateList materialTintList;
	private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;
	/**
	 * Rows are matched in order, each with the color at the same index: enabled checked, enabled
	 * unchecked, then disabled checked and disabled unchecked.
	 */
	private static final int[][] tintStates={{android.R.attr.state_enabled,android.R.attr.state_checked}, {android.R.attr.state_enabled,-android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled,-android.R.attr.state_checked}};
	public MaterialThemeCheckBox(Context context, AttributeSet attrs){
		this(context, attrs, R.attr.checkboxStyle);
	}

	private ColorStateList getMaterialThemeColorsTintList(){
		if(materialTintList==null){
			int colorControlActivated=MaterialColors.getColor(this, R.attr.colorControlActivated);
			int colorOnSurface=MaterialColors.getColor(this, R.attr.colorOnSurface);
			int colorSurface=MaterialColors.getColor(this, R.attr.colorSurface);
			int[] checkBoxColors=new int[tintStates.length];
			// Each color is layered over colorSurface: the full activated color when enabled and
			// checked, colorOnSurface at 54% when enabled and unchecked, and 38% for both disabled
			// states.
			checkBoxColors[0]=MaterialColors.layer(colorSurface, colorControlActivated, 1.0f);
			checkBoxColors[1]=MaterialColors.layer(colorSurface, colorOnSurface, 0.54f);
			checkBoxColors[2]=MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
			checkBoxColors[3]=MaterialColors.layer(colorSurface, colorOnSurface, 0.38f);
			materialTintList=new ColorStateList(tintStates, checkBoxColors);
		}
		return materialTintList;
	}

	@Override protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		// A buttonTint applied in the constructor wins, because the theme tint is applied only
		// when no tint is present.
		if(useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this)==null){
			setUseMaterialThemeColors(true);
		}
	}

	public void setUseMaterialThemeColors(boolean useMaterialThemeColors){
		this.useMaterialThemeColors=useMaterialThemeColors;
		if(useMaterialThemeColors){
			CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
		}else{
			// Turning it off clears any tint, including one from XML.
			CompoundButtonCompat.setButtonTintList(this, null);
		}
	}

	public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr){
		super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
		Context appContext=getContext();
		TypedArray attr=ThemeEnforcement.obtainStyledAttributes(
			appContext,
			attrs,
			R.styleable.MaterialCheckBox,
			defStyleAttr,
			defStyleRes
		);
		if(attr.hasValue(R.styleable.MaterialCheckBox_buttonTint)){
			CompoundButtonCompat.setButtonTintList(
				this,
				MaterialResources.getColorStateList(
					appContext,
					attr,
					R.styleable.MaterialCheckBox_buttonTint
				)
			);
		}
		useMaterialThemeColors=attr.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
		attr.recycle();
	}
}
