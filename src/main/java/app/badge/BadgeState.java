/*
 * Resolves every badge setting once, in the constructor, from three sources in order of priority:
 * values set on a Params, attributes from a badge XML resource or a theme style, and built-in
 * resources or literals. The resolved values go into a private Params that all getters read. The
 * caller's Params is kept as sourceParams, and setAlpha writes to both, so the caller's object,
 * which can be written to a Parcel, stays in step with what is drawn. Sizes that only ever come
 * from styled attributes or dimension resources are held in final fields instead.
 */
package app.badge;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;

import com.google.android.material.drawable.DrawableUtils;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.resources.TextAppearance;

import resource.Dimens;
import resource.Ids;
import resource.StringRes;
import resource.Strings;
import resource.Styleable;

import java.util.Locale;

/**
 * A helper class which stores a {@link BadgeDrawable} State and parses a badge state xml file.
 */
public final class BadgeState {
    /**
     * Holds the resolved values. Every getter reads from here, never from sourceParams.
     */
    private final Params defaults = new Params();
    /**
     * -1 when the styled attributes give no corner radius, so callers can tell that no radius was
     * set.
     */
    final float cornerRadius;
    final float badgeRadius;
    final int badgeWidthDefault;
    final int badgeHeightDefault;
    final float horizontalOffset;
    final float verticalOffset;
    final float badgeWidth;
    final float horizontalInset;
    final float verticalInset;
    /**
     * The same object the constructor received, or the one it created when given null. It is not a
     * copy, so later writes to it are visible to its owner.
     */
    private final Params sourceParams;

    int textDirection;

    BadgeState(
            Context context, int badgeResId,
            int defStyleAttr, int defStyleRes, Params params) {
        if (params == null) {
            params = new Params();
        }
        // A nonzero badgeResId is written into params, so the caller's Params remembers which XML
        // resource the badge came from.
        if (badgeResId != 0) {
            params.resourceId = badgeResId;
        }
        int badgeResourceId = params.resourceId;
        // All reads from this TypedArray must happen before it is recycled near the end of the
        // constructor.
        TypedArray contextStyledAttributes = resolveAttributes(context, badgeResourceId, defStyleAttr, defStyleRes);
        Resources res = context.getResources();

        cornerRadius = contextStyledAttributes.getDimensionPixelSize(Styleable.cornerRadius, -1);
        this.badgeRadius = contextStyledAttributes.getDimensionPixelSize(Styleable.badgeRadius, res.getDimensionPixelSize(Dimens.badgeRadius));
        badgeWidthDefault = context.getResources().getDimensionPixelSize(Dimens.badgeWidthDefault);
        badgeHeightDefault = context.getResources().getDimensionPixelSize(Dimens.badgeHeightDefault);
        // -1 marks that no width attribute was given, in the same way as cornerRadius.
        badgeWidth = contextStyledAttributes.getDimensionPixelSize(Styleable.badgeWidth, -1);

        // Both the offsets and the insets below fall back to the same two spacing dimensions when
        // their attributes are absent.
        horizontalOffset = contextStyledAttributes.getDimension(
                Styleable.horizontalOffsetSize, res.getDimension(Dimens.horizontalSpacing));
        verticalOffset = contextStyledAttributes.getDimension(
                Styleable.verticalOffsetSize, res.getDimension(Dimens.verticalSpacing));
        horizontalInset = contextStyledAttributes.getDimension(
                Styleable.horizontalInset,
                res.getDimension(Dimens.horizontalSpacing));
        verticalInset = contextStyledAttributes.getDimension(
                Styleable.verticalInset,
                res.getDimension(Dimens.verticalSpacing));

        // Falls back to 1 when the attribute is absent.
        textDirection =
                contextStyledAttributes.getInt(
                        Styleable.textDirection, 1);

        // -2 means unset, and maps to fully opaque 255. Any other value, including 0, is kept as
        // given.
        defaults.alpha = params.alpha == -2 ? 255 : params.alpha;
        defaults.contentDescription =
                params.contentDescription == null
                        ? context.getString(StringRes.contentDescription)
                        : params.contentDescription;
        defaults.contentDescriptionRes =
                params.contentDescriptionRes == 0
                        ? Strings.contentDescriptionRes
                        : params.contentDescriptionRes;
        defaults.fallbackDescriptionRes =
                params.fallbackDescriptionRes == 0
                        ? StringRes.fallbackDescription
                        : params.fallbackDescriptionRes;
        // A null Boolean counts as visible, so only an explicit false hides the badge.
        defaults.visible = params.visible == null || params.visible;
        // For example, params at -2 with no maxNumber attribute gives 4, while params set to 99
        // gives 99 whatever the XML says.
        defaults.maxNumberValue = params.maxNumberValue == -2 ? contextStyledAttributes.getInt(Styleable.maxNumber, 4) : params.maxNumberValue;
        // Three-way choice: an explicit number wins, then the XML number attribute. Otherwise the
        // value is -1, which hasNumber treats as no number.
        if (params.badgeNumberValue != -2) {
            defaults.badgeNumberValue = params.badgeNumberValue;
        } else if (contextStyledAttributes.hasValue(Styleable.number)) {
            defaults.badgeNumberValue = contextStyledAttributes.getInt(Styleable.number, 0);
        } else {
            // -1 means the badge has no number
            defaults.badgeNumberValue = -1;
        }
        defaults.badgeRes =
                params.badgeRes == null
                        ? contextStyledAttributes.getResourceId(Styleable.badgeRes, Ids.defaultBadgeStyle)
                        : params.badgeRes;
        defaults.badgeTextRes =
                params.badgeTextRes == null
                        ? contextStyledAttributes.getResourceId(Styleable.badgeTextRes, 0)
                        : params.badgeTextRes;
        defaults.numberColorRes =
                params.numberColorRes == null
                        ? contextStyledAttributes.getResourceId(Styleable.numberColorRes, Ids.defaultBadgeStyle)
                        : params.numberColorRes;
        defaults.numberAppearanceRes =
                params.numberAppearanceRes == null
                        ? contextStyledAttributes.getResourceId(Styleable.numberAppearanceRes, 0)
                        : params.numberAppearanceRes;
        // readColor takes the default color of the attribute's ColorStateList, so any
        // state-specific colors are dropped.
        defaults.backgroundColor =
                params.backgroundColor == null
                        ? readColor(context, contextStyledAttributes, Styleable.backgroundColor)
                        : params.backgroundColor;
        // Resolved before textColor, because the last fallback for textColor reads this text
        // appearance.
        defaults.textAppearanceRes =
                params.textAppearanceRes == null
                        ? contextStyledAttributes.getResourceId(Styleable.textAppearance, Ids.defaultTextAppearance)
                        : params.textAppearanceRes;
        // Text color priority: explicit Params value, then the textColor attribute, then the
        // default color of the text appearance resolved just above.
        if (params.textColor != null) {
            defaults.textColor = params.textColor;
        } else if (contextStyledAttributes.hasValue(Styleable.textColor)) {
            defaults.textColor = readColor(context, contextStyledAttributes, Styleable.textColor);
        } else {
            defaults.textColor =
                    new TextAppearance(context, defaults.textAppearanceRes).textColor.getDefaultColor();
        }

        // Without a value from params or the attribute, the badge sits at the top end corner.
        defaults.badgeGravity =
                params.badgeGravity == null
                        ? contextStyledAttributes.getInt(Styleable.gravity, Gravity.END | Gravity.TOP)
                        : params.badgeGravity;
        defaults.horizontalOffset =
                params.horizontalOffset == null
                        ? contextStyledAttributes.getDimensionPixelOffset(Styleable.horizontalOffset, 0)
                        : params.horizontalOffset;
        defaults.verticalOffset =
                params.verticalOffset == null
                        ? contextStyledAttributes.getDimensionPixelOffset(Styleable.verticalOffset, 0)
                        : params.verticalOffset;
        // Falls back to defaults.horizontalOffset, which must already be resolved. For example,
        // horizontalOffset of 8px with no with-text attribute gives 8px here too.
        defaults.horizontalOffsetWithText =
                params.horizontalOffsetWithText == null
                        ? contextStyledAttributes.getDimensionPixelOffset(
                        Styleable.horizontalOffsetWithText, defaults.horizontalOffset)
                        : params.horizontalOffsetWithText;
        // Same fallback as the horizontal case, using the already resolved vertical offset.
        defaults.verticalOffsetWithText =
                params.verticalOffsetWithText == null
                        ? contextStyledAttributes.getDimensionPixelOffset(
                        Styleable.verticalOffsetWithText, defaults.verticalOffset)
                        : params.verticalOffsetWithText;
        // These insets come only from params, never from XML, and default to 0.
        defaults.badgeHorizontalInset =
                params.badgeHorizontalInset == null ? 0 : params.badgeHorizontalInset;
        defaults.badgeVerticalInset =
                params.badgeVerticalInset == null ? 0 : params.badgeVerticalInset;
        // Recycling returns the TypedArray to the system, so no attribute read may move below this
        // line.
        contextStyledAttributes.recycle();
        if (params.locale == null) {
            // From API 24, the FORMAT category locale is used, because it governs number
            // formatting. Older versions have only the single default locale.
            defaults.locale =
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                            ? Locale.getDefault(Locale.Category.FORMAT)
                            : Locale.getDefault();
        } else {
            defaults.locale = params.locale;
        }
        this.sourceParams = params;
    }

    /**
     * Builds the TypedArray that all attribute reads in the constructor use, combining an optional
     * badge XML with the theme defaults.
     */
    private TypedArray resolveAttributes(
            Context context,
            int badgeResourceId,
            int defStyleAttr,
            int defStyleRes) {
        int style = 0;
        AttributeSet set = null;
        if (badgeResourceId != 0) {
            // Parses the XML resource, expecting a root tag named badge, and takes any style
            // attribute it declares.
            set = DrawableUtils.parseDrawableXml(context, badgeResourceId, "badge");
            style = set.getStyleAttribute();
        }
        // A style given inside the XML takes priority over defStyleRes, which is used only when
        // the XML names none or there is no XML.
        if (style == 0) {
            style = defStyleRes;
        }
        // With no badge resource, set is null and every value comes from defStyleAttr and the
        // chosen style.
        return ThemeEnforcement.obtainStyledAttributes(context, set, Styleable.badgeAttrs, defStyleAttr, style);
    }

    private static int readColor(
            Context context, TypedArray contextStyledAttributes, int index) {
        // Reduces a possibly stateful color to its single default color.
        return MaterialResources.getColorStateList(context, contextStyledAttributes, index).getDefaultColor();
    }

    int getBadgeHorizontalInset() {
        return defaults.badgeHorizontalInset;
    }

    int getBadgeVerticalInset() {
        return defaults.badgeVerticalInset;
    }

    int getBackgroundAlpha() {
        return defaults.alpha;
    }

    /**
     * Writes the new alpha to both copies. A Params later saved from sourceParams then restores
     * the current alpha, not the original one.
     */
    void setAlpha(int alpha) {
        sourceParams.alpha = alpha;
        defaults.alpha = alpha;
    }

    int getBackgroundColor() {
        return defaults.backgroundColor;
    }

    int getBadgeGravity() {
        return defaults.badgeGravity;
    }

    int getBadgeTextRes() {
        return defaults.badgeTextRes;
    }

    int getBadgeRes() {
        return defaults.badgeRes;
    }

    int getTextColor() {
        return defaults.textColor;
    }

    int getNumberAppearanceRes() {
        return defaults.numberAppearanceRes;
    }

    int getNumberColorRes() {
        return defaults.numberColorRes;
    }

    int getFallbackDescriptionRes() {
        return defaults.fallbackDescriptionRes;
    }

    CharSequence getContentDescription() {
        return defaults.contentDescription;
    }

    int getContentDescriptionRes() {
        return defaults.contentDescriptionRes;
    }

    int getHorizontalOffsetWithText() {
        return defaults.horizontalOffsetWithText;
    }

    int getHorizontalOffset() {
        return defaults.horizontalOffset;
    }

    int getMaxNumber() {
        return defaults.maxNumberValue;
    }

    int getBadgeNumber() {
        return defaults.badgeNumberValue;
    }

    Locale getLocale() {
        return defaults.locale;
    }

    int getTextAppearanceRes() {
        return defaults.textAppearanceRes;
    }

    int getVerticalOffsetWithText() {
        return defaults.verticalOffsetWithText;
    }

    int getVerticalOffset() {
        return defaults.verticalOffset;
    }

    /**
     * Only -1 means no number, so a badge number of 0 still counts as having a number.
     */
    boolean hasNumber() {
        return defaults.badgeNumberValue != -1;
    }

    boolean isVisible() {
        return defaults.visible;
    }

    /**
     * Values a caller sets before building a BadgeState. A null boxed field, or -2 for the int
     * counters, means unset, and the constructor replaces it with an XML or built-in value.
     */
    public static final class Params implements Parcelable {
        private int resourceId;
        private Integer backgroundColor;
        private Integer textColor;
        private Integer textAppearanceRes;
        private Integer badgeRes;
        private Integer badgeTextRes;
        private Integer numberColorRes;
        private Integer numberAppearanceRes;

        // -2 marks a value that was not set
        private int alpha = 255;
        /**
         * -2 is the unset marker, kept apart from -1, which the resolved state uses for a badge
         * with no number.
         */
        private int badgeNumberValue = -2;
        private int maxNumberValue = -2;
        private CharSequence contentDescription;
        private int contentDescriptionRes;
        private int fallbackDescriptionRes;
        private Boolean visible = Boolean.TRUE;
        private Integer badgeGravity;
        private Integer horizontalOffset;
        private Integer verticalOffset;
        private Integer horizontalOffsetWithText;
        private Integer verticalOffsetWithText;
        private Integer badgeHorizontalInset;
        private Integer badgeVerticalInset;

        private Locale locale;

        public Params() {
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them; adding or moving one
         * means changing both together. fallbackDescriptionRes is not in the parcel, so a restored
         * Params holds 0 there, which the constructor maps to its fallback.
         */
        Params(Parcel in) {
            resourceId = in.readInt();
            // readSerializable gives back null when null was written, so unset boxed fields stay
            // unset after a restore.
            backgroundColor = (Integer) in.readSerializable();
            textColor = (Integer) in.readSerializable();
            textAppearanceRes = (Integer) in.readSerializable();
            badgeRes = (Integer) in.readSerializable();
            badgeTextRes = (Integer) in.readSerializable();
            numberColorRes = (Integer) in.readSerializable();
            numberAppearanceRes = (Integer) in.readSerializable();
            alpha = in.readInt();
            badgeNumberValue = in.readInt();
            maxNumberValue = in.readInt();
            // Only a plain String comes back, because writeToParcel stores toString of the
            // description.
            contentDescription = in.readString();
            contentDescriptionRes = in.readInt();
            badgeGravity = (Integer) in.readSerializable();
            horizontalOffset = (Integer) in.readSerializable();
            verticalOffset = (Integer) in.readSerializable();
            horizontalOffsetWithText = (Integer) in.readSerializable();
            verticalOffsetWithText = (Integer) in.readSerializable();
            badgeHorizontalInset = (Integer) in.readSerializable();
            badgeVerticalInset = (Integer) in.readSerializable();
            visible = (Boolean) in.readSerializable();
            locale = (Locale) in.readSerializable();
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so the flags are 0.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(resourceId);
            dest.writeSerializable(backgroundColor);
            dest.writeSerializable(textColor);
            dest.writeSerializable(textAppearanceRes);
            dest.writeSerializable(badgeRes);
            dest.writeSerializable(badgeTextRes);
            dest.writeSerializable(numberColorRes);
            dest.writeSerializable(numberAppearanceRes);
            dest.writeInt(alpha);
            dest.writeInt(badgeNumberValue);
            dest.writeInt(maxNumberValue);
            // Converting to a String drops any spans or styling the CharSequence carried.
            dest.writeString(contentDescription == null ? null : contentDescription.toString());
            dest.writeInt(contentDescriptionRes);
            dest.writeSerializable(badgeGravity);
            dest.writeSerializable(horizontalOffset);
            dest.writeSerializable(verticalOffset);
            dest.writeSerializable(horizontalOffsetWithText);
            dest.writeSerializable(verticalOffsetWithText);
            dest.writeSerializable(badgeHorizontalInset);
            dest.writeSerializable(badgeVerticalInset);
            dest.writeSerializable(visible);
            dest.writeSerializable(locale);
        }

        /**
         * Android uses this creator to rebuild Params from a Parcel through the Parcel
         * constructor.
         */
        public static final Parcelable.Creator<Params> CREATOR =
                new Parcelable.Creator<Params>() {
                    @Override
                    public Params createFromParcel(Parcel in) {
                        return new Params(in);
                    }

                    @Override
                    public Params[] newArray(int size) {
                        return new Params[size];
                    }
                };
    }
}
