/*
 * Holds the boxed Boolean defaults for stored on/off settings: receipt padding, bold receipt text
 * and the network printer start off, and every other flag starts on.
 */
package app.core;

/**
 * The defaults of the stored on/off settings.
 */
public abstract class BooleanFlags {
	public static final Boolean defaultAddReceiptPadding=false;
	public static final Boolean defaultBoldReceiptText=false;
	public static final Boolean defaultHasNetworkPrinter=false;
	public static final Boolean defaultPrinterAutoPrintReceipt=true;
	public static final Boolean defaultPrinterCutReceipt=true;
	public static final Boolean defaultDoubleReceiptTextSizeNew=true;
	public static final Boolean onFlagAliasThree=true;
	public static final Boolean onFlagAliasFour=true;
	public static final Boolean defaultExpandOrderAcknowledge=true;
}
