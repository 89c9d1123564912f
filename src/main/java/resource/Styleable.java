/*
 * Exposes the app's BadgeState styleable array and its attribute indexes as int constants. Each
 * index is an offset into badgeAttrs and is valid only for a TypedArray obtained with that array.
 * Several constant names differ from the attributes they hold; for example, cornerRadius holds the
 * badgeRadius index and badgeRadius holds the badgeWidePadding index. So read each constant by the
 * attribute on its right.
 */
package resource;

import com.albetix.albetixConsole.R;

public abstract class Styleable {
   /**
    * This array is passed to obtainStyledAttributes, and every int below indexes into the
    * TypedArray it returns.
    */
   public static final int[] badgeAttrs = R.styleable.BadgeState;
   public static final int cornerRadius = R.styleable.BadgeState_badgeRadius;
   public static final int badgeRadius = R.styleable.BadgeState_badgeWidePadding;
   public static final int badgeWidth = R.styleable.BadgeState_badgeWithTextRadius;
   public static final int horizontalOffsetSize = R.styleable.BadgeState_badgeWidth;
   public static final int verticalOffsetSize = R.styleable.BadgeState_badgeWithTextWidth;
   public static final int horizontalInset = R.styleable.BadgeState_badgeHeight;
   public static final int verticalInset = R.styleable.BadgeState_badgeWithTextHeight;
   public static final int textDirection = R.styleable.BadgeState_offsetAlignmentMode;
   public static final int maxNumber = R.styleable.BadgeState_maxCharacterCount;
   public static final int number = R.styleable.BadgeState_number;
   public static final int badgeRes = R.styleable.BadgeState_badgeShapeAppearance;
   public static final int badgeTextRes = R.styleable.BadgeState_badgeShapeAppearanceOverlay;
   public static final int numberColorRes = R.styleable.BadgeState_badgeWithTextShapeAppearance;
   public static final int numberAppearanceRes = R.styleable.BadgeState_badgeWithTextShapeAppearanceOverlay;
   /**
    * From here on, each constant has the same name as its attribute.
    */
   public static final int backgroundColor = R.styleable.BadgeState_backgroundColor;
   public static final int textAppearance = R.styleable.BadgeState_badgeTextAppearance;
   public static final int textColor = R.styleable.BadgeState_badgeTextColor;
   public static final int gravity = R.styleable.BadgeState_badgeGravity;
   public static final int horizontalOffset = R.styleable.BadgeState_horizontalOffset;
   public static final int verticalOffset = R.styleable.BadgeState_verticalOffset;
   public static final int horizontalOffsetWithText = R.styleable.BadgeState_horizontalOffsetWithText;
   public static final int verticalOffsetWithText = R.styleable.BadgeState_verticalOffsetWithText;
}
