package app.core;

/**
 * Every on flag refers to one boxed true and every off flag to one boxed false.
 */
public abstract class BooleanFlags {
	public static final Boolean offFlag=false;
	/**
	 * Each alias reads the field above it, so the declarations must stay in this order.
	 */
	public static final Boolean offFlagAlias=offFlag;
	public static final Boolean offFlagAliasTwo=offFlagAlias;
	public static final Boolean onFlag=true;
	public static final Boolean onFlagAlias=onFlag;
	public static final Boolean onFlagAliasTwo=onFlagAlias;
	public static final Boolean onFlagAliasThree=onFlagAliasTwo;
	public static final Boolean onFlagAliasFour=onFlagAliasThree;
	public static final Boolean defaultExpandOrderAcknowledge=onFlagAliasFour;
}
