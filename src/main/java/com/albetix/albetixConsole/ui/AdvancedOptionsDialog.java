/*
 * Shows a settings dialog for the console URL, printing and receipt formatting. onCreate loads the
 * controls from AppPreferences and attaches handlers; each handler writes its change through
 * AppPreferences and then calls savePreferences. savePreferences copies the URL field, the padding
 * amount field and the current AppPreferences values into the "AlbetixPrefsFile" shared
 * preferences, and onStop runs it once more when the dialog stops. The bold and double-size
 * checkboxes each show or hide a radio group that picks type 0 (all text) or type 1 (titles).
 * Other buttons open system settings, the update dialog, a support page or the home screen, or
 * confirm a logout that broadcasts a clear-data action and deletes the WebView cookies.
 */
package com.albetix.albetixConsole.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.albetix.albetixConsole.R;

import io.sentry.Sentry;

import update.UpdateDialog;

import app.settings.AppPreferences;

import app.core.AppUtils;

/**
 * Settings dialog for console URL, printing and receipt formatting. Every handler writes its value
 * through AppPreferences and then calls savePreferences, which mirrors all of these settings into
 * the "AlbetixPrefsFile" file.
 */
public class AdvancedOptionsDialog extends Dialog {
	private final Context context;
	/**
	 * Assigned in onCreate and read by savePreferences, so no save may run before onCreate has set
	 * it.
	 */
	private EditText urlInput;

	public AdvancedOptionsDialog(Context context) {
		super(context);
		this.context = context;
	}

	private void onManualUpdate(View ignore) {
		// No reference to the UpdateDialog instance is kept.
		new UpdateDialog(context);
	}

	private void onSystemOptionsClick(View ignore) {
		Intent intent = new Intent(Settings.ACTION_SETTINGS);
		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, and this dialog only holds a plain Context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		this.dismiss();
	}

	/**
	 * Maps the checked radio to a stored type: boldAllRadio gives 0 and boldTitlesRadio gives 1.
	 * Any other id, such as -1 when the group is cleared, leaves the stored type unchanged, but
	 * the settings are still saved.
	 */
	private void onBoldTypeChanged(RadioGroup rg, int checkedId) {
		if (checkedId == R.id.boldAllRadio) {
			AppPreferences.setBoldReceiptTextType(context, 0);
		} else if (checkedId == R.id.boldTitlesRadio) {
			AppPreferences.setBoldReceiptTextType(context, 1);
		}
		savePreferences();
	}

	private void onBoldTextClick(View v)
	{
		AppPreferences.setBoldReceiptText(context, ((CheckBox) v).isChecked());

		RadioGroup rg = findViewById(R.id.boldRadioGroup);

		// When bold is enabled, the group is shown again and its radio is restored from the stored
		// type; rg.check fires onBoldTypeChanged, which stores the same type and saves again.
		if(((CheckBox)v).isChecked())
		{
			rg.setVisibility(View.VISIBLE);

			// A stored type other than 0 or 1 matches no case, so no radio is checked.
			switch(AppPreferences.getBoldReceiptTextType(context))
			{
				case 0:
					rg.check(R.id.boldAllRadio);
					break;
				case 1:
					rg.check(R.id.boldTitlesRadio);
					break;
			}
		}
		else
		{
			rg.setVisibility(View.GONE);
		}

		savePreferences();
	}

	private void onDoubleTextTypeChanged(RadioGroup rg, int checkedId) {
		if (checkedId == R.id.doubleAllRadio) {
			AppPreferences.setDoubleReceiptTextSizeType(context, 0);
		} else if (checkedId == R.id.doubleTitlesRadio) {
			AppPreferences.setDoubleReceiptTextSizeType(context, 1);
		}
		savePreferences();
	}

	private void onDoubleSizeClick(View v)
	{
		// Same pattern as onBoldTextClick, using the double-size flag, its radio group and its
		// type (0 all, 1 titles).
		AppPreferences.setDoubleReceiptTextSizeNew(context, ((CheckBox) v).isChecked());

		RadioGroup rg = findViewById(R.id.doubleSizeRadioGroup);

		if(((CheckBox)v).isChecked())
		{
			rg.setVisibility(View.VISIBLE);

			switch(AppPreferences.getDoubleReceiptTextSizeType(context))
			{
				case 0:
					rg.check(R.id.doubleAllRadio);
					break;
				case 1:
					rg.check(R.id.doubleTitlesRadio);
					break;
			}
		}
		else
		{
			rg.setVisibility(View.GONE);
		}

		savePreferences();
	}

	private void onExpandOrderAcknowledgesClick(View v)	{
		AppPreferences.setExpandOrderAcknowledge(context, ((CheckBox) v).isChecked());

		savePreferences();
	}

	private static void uncheckClickedBox(CompoundButton buttonView, DialogInterface ignore, int whichButton)
	{
		// Runs from the warning's No button. Unchecking fires the box's checked-change listener
		// again, so onCutReceiptClick runs with false and stores and saves that.
		buttonView.setChecked(false);
	}

	private void onCutReceiptClick(CompoundButton buttonView, boolean isChecked) {
		// Warn user if they check "Automatically Cut Receipt"
		// because that may not work with their printer:
		if(isChecked) {
			// The warning does not block. The checked value is stored and saved below straight
			// away: Yes keeps it, and No reverts it through uncheckClickedBox.
			new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.enable_auto_cut_receipt))
					.setMessage(context.getString(R.string.warning_enable_auto_cut_receipt))
					.setPositiveButton(android.R.string.yes, null)
					.setNegativeButton(android.R.string.no, (dialog, which) -> uncheckClickedBox(buttonView, dialog, which))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
		}

		AppPreferences.setPrinterCutReceipt(context, isChecked);

		savePreferences();
	}

	private void onAutoPrintReceiptClick(CompoundButton buttonView, boolean isChecked) {
		AppPreferences.setPrinterAutoPrintReceipt(context, isChecked);

		savePreferences();
	}

	private void onReportBugClick(View ignore) {
		//opens the support site in a browser.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.tabletop.example"));
		context.startActivity(intent);
	}

	private void onSetAsSystemLauncherClick(View ignore) {
		LauncherUtils.goHome(context);
	}

	private boolean onPopupMenuItemClick(MenuItem item) {
		// The item id is the array index given in onCharEncodingClick, so it is stored as the
		// encoding index. No save happens here; the new index reaches the file on the next
		// savePreferences, for example from onStop.
		AppPreferences.setCharEncoding(context, item.getItemId());
		updatePrinterEncodingButton();
		return false;
	}

	private void onCharEncodingClick(Button button, View view) {
		PopupMenu popup = new PopupMenu(context, button);

		popup.setOnMenuItemClickListener(menuItem -> onPopupMenuItemClick(menuItem));

		// The loop index is each item's id and order. For example, index 2 shows
		// encodingDisplayNames[2] + ": " + encodingNames[2], so encodingNames must have at least
		// as many entries as encodingDisplayNames.
		for(int loop = 0; loop < AppPreferences.encodingDisplayNames.length; loop++)
		{
			// Add menu item for each char encoding:
			popup.getMenu().add(Menu.NONE, loop, loop, AppPreferences.encodingDisplayNames[loop] + ": " + AppPreferences.encodingNames[loop]);
		}
		popup.show();
	}

	private void onResetConsoleURLClick(View ignore) {
		AppPreferences.setBaseConsoleUrl(context, "https://api.tabletop.example");
		// The field must be refilled before saving, because savePreferences writes the field's
		// text back as the console URL; otherwise the old text would overwrite the reset value.
		urlInput.setText(AppPreferences.getBaseConsoleUrl(context));
		savePreferences();
	}

	private void onLogoutClick(View ignore) {
		showLogoutDialog();
	}

	private void onAddPaddingClicked(CheckBox c, View v)	{
		AppPreferences.setAddReceiptPadding(context, c.isChecked());
		// The amount area is visible only while padding is enabled.
		LinearLayout lay = findViewById(R.id.PaddingAmountArea);
		if(c.isChecked()) {
			lay.setVisibility(View.VISIBLE);
		} else 	{
			lay.setVisibility(View.GONE);
		}
		savePreferences();
	}

	private void clearInMemorySiteData() {
		Intent broadcastIntent = new Intent();
		// Tells any receiver registered for this action to clear the data it holds for the site.
		broadcastIntent.setAction("com.albetix.albetixConsole.BROADCAST_CLEAR_DATA");
		context.sendBroadcast(broadcastIntent);

		// Before Lollipop, CookieSyncManager has to exist before CookieManager is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager.createInstance(context);
		}

		CookieManager cookieManager = CookieManager.getInstance();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			cookieManager.removeAllCookie();
		} else {
			// The null callback means no notice is sent when removal finishes.
			cookieManager.removeAllCookies(null);
		}
	}

	private void savePreferences(){
		//saves data to shared preferences file.
		SharedPreferences sp = context.getSharedPreferences("AlbetixPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		// The text field decides the console URL: whatever it holds, even empty text, goes to
		// AppPreferences and to the file on every save.
		String consoleUrl = urlInput.getText().toString();
		AppPreferences.setBaseConsoleUrl(context, consoleUrl);
		editor.putString("BaseConsoleURL", consoleUrl);

		editor.putBoolean("AddReceiptPadding", AppPreferences.getAddReceiptPadding(context));
		editor.putBoolean("PrinterCutReceipt", AppPreferences.getPrinterCutReceipt(context));
		editor.putBoolean("PrinterAutoPrintReceipt", AppPreferences.getPrinterAutoPrintReceipt(context));
		editor.putBoolean("ExpandOrderAcknowledge", AppPreferences.getExpandOrderAcknowledge(context));

		EditText n = findViewById(R.id.ReceiptPaddingAmount);
		int PadAmount;
		// An empty padding field is stored as 12; a number too long for an int keeps the stored
		// amount.
		if(n.getText().toString().equals("")) {
			PadAmount = 12;
		} else {
			// Any text Integer.parseInt rejects, such as "12a" or "99999999999", falls to the
			// catch. For example, "" stores 12, "20" stores 20, and "12a" keeps the previous
			// amount.
			try {
				PadAmount = Integer.parseInt(n.getText().toString());
			} catch (NumberFormatException e) {
				PadAmount = AppPreferences.getAddReceiptPaddingAmount(context);
			}
		}
		editor.putInt("AddReceiptPaddingAmount", PadAmount);
		AppPreferences.setAddReceiptPaddingAmount(context, PadAmount);

		// This picks up the index set by the encoding popup, which does not save by itself.
		editor.putInt("CharEncoding", AppPreferences.getCharEncoding(context));

		editor.putBoolean("BoldReceiptText", AppPreferences.getBoldReceiptText(context));
		editor.putInt("BoldReceiptTextType", AppPreferences.getBoldReceiptTextType(context));

		editor.putBoolean("DoubleReceiptTextSizeNew", AppPreferences.getDoubleReceiptTextSizeNew(context));
		editor.putInt("DoubleReceiptTextSizeType", AppPreferences.getDoubleReceiptTextSizeType(context));

		// apply commits to memory at once and writes the file in the background.
		editor.apply();
	}

	/**
	 * Modifies the Button text of the "Printer Character Encoding" button
	 * to show the currently-selected character encoding.
	 */
	private void updatePrinterEncodingButton() {
		// Update printer char encoding button to show current value
		findCharEncodingButton().setText(context.getString(R.string.printer_encoding, AppPreferences.encodingDisplayNames[AppPreferences.getCharEncoding(context)]));
	}

	/**
	 * Returns the character encoding button in the UI.
	 * @return character encoding Button object.
	 */
	private Button findCharEncodingButton() {
		return findViewById(R.id.printerEncoding);
	}

	private void showLogoutDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
		alertDialog.setTitle(context.getString(R.string.are_you_sure));
		alertDialog.setMessage(context.getString(R.string.log_out_warning_message));
		alertDialog.setCancelable(true);

		// OK clears the site data and cookies. Cancel, back or tapping outside only closes the
		// prompt, because the dialog is cancelable.
		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.ok), (dialog, which) -> {
					clearInMemorySiteData();

					dialog.dismiss();
				});

		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (dialog, which) -> dialog.dismiss());
		alertDialog.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.adv_options);

		PackageInfo updPackageInfo;
		String currVersion; //input for the version name textview.

		//try to get package information for version number purposes.
		try {
			updPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// The failure is reported to Sentry, and the version text keeps whatever the layout
			// gives it.
			Sentry.captureException(e);
			updPackageInfo = null;
		}

		//find version name textview, and set its text to include version number.
		//will not show version number if package info is unable to be obtained.
		TextView textview = findViewById(R.id.versionText);
		if (updPackageInfo != null) {
			// For example, versionName "3.1" shows "v3.1 GP" when AppUtils reports a Play Store
			// install, and "v3.1 SL" otherwise.
			if(AppUtils.isInstalledFromPlayStore(context))
				currVersion = "v" + updPackageInfo.versionName + " GP";
			else
				currVersion = "v" + updPackageInfo.versionName + " SL";
			textview.setText(currVersion);
		}

		Button manual_button = findViewById(R.id.forceUpdate);
		manual_button.setOnClickListener(this::onManualUpdate);

		Button system_button = findViewById(R.id.systemButton);
		system_button.setOnClickListener(this::onSystemOptionsClick);

		Button report_bug_button = findViewById(R.id.browser_btn);
		report_bug_button.setOnClickListener(this::onReportBugClick);

		Button as_home_button = findViewById(R.id.menufyashome_btn);
		as_home_button.setOnClickListener(this::onSetAsSystemLauncherClick);

		//Printer: Character Encoding button
		Button enc = findCharEncodingButton();
		// Labels the button with the stored encoding before any click.
		updatePrinterEncodingButton();
		enc.setOnClickListener(view -> onCharEncodingClick(enc, view));

		urlInput = findViewById(R.id.baseURL);
		// The field is filled before any listener below that saves can run.
		urlInput.setText(AppPreferences.getBaseConsoleUrl(context));

		Button default_url_button = findViewById(R.id.setDefaultURL);
		default_url_button.setOnClickListener(this::onResetConsoleURLClick);

		Button logout_button = findViewById(R.id.logout_btn);
		logout_button.setOnClickListener(this::onLogoutClick);

		CheckBox addPaddingCheckBox = findViewById(R.id.paddingCheck);
		addPaddingCheckBox.setChecked(AppPreferences.getAddReceiptPadding(context));
		addPaddingCheckBox.setOnClickListener(view -> onAddPaddingClicked(addPaddingCheckBox, view));

		LinearLayout lay = findViewById(R.id.PaddingAmountArea);
		if(addPaddingCheckBox.isChecked())
		{
			lay.setVisibility(View.VISIBLE);
		}
		else
		{
			lay.setVisibility(View.GONE);
		}

		EditText n = findViewById(R.id.ReceiptPaddingAmount);
		// Filled from storage so that savePreferences reads back the stored amount unless the user
		// edits it.
		n.setText(Integer.toString(AppPreferences.getAddReceiptPaddingAmount(context)));

		CheckBox enableBoldCheck = findViewById(R.id.enableBoldCheck);
		enableBoldCheck.setChecked(AppPreferences.getBoldReceiptText(context));
		enableBoldCheck.setOnClickListener(this::onBoldTextClick);

		RadioGroup rg = findViewById(R.id.boldRadioGroup);

		// The stored type is restored before the group's listener is attached, so this initial
		// check does not trigger a save.
		if(enableBoldCheck.isChecked())
		{
			rg.setVisibility(View.VISIBLE);

			switch(AppPreferences.getBoldReceiptTextType(context))
			{
				case 0:
					rg.check(R.id.boldAllRadio);
					break;
				case 1:
					rg.check(R.id.boldTitlesRadio);
					break;
			}
		}
		else
		{
			rg.setVisibility(View.GONE);
		}

		// Attached only after the initial state is set.
		rg.setOnCheckedChangeListener((group, checkedId) -> onBoldTypeChanged(group, checkedId));

		CheckBox enableDoubleSizeCheck = findViewById(R.id.enableDoubleFontSizeCheck);
		enableDoubleSizeCheck.setChecked(AppPreferences.getDoubleReceiptTextSizeNew(context));
		enableDoubleSizeCheck.setOnClickListener(this::onDoubleSizeClick);

		RadioGroup rgdsr = findViewById(R.id.doubleSizeRadioGroup);

		// Restored before the listener is attached, for the same reason as the bold group.
		if(enableDoubleSizeCheck.isChecked())
		{
			rgdsr.setVisibility(View.VISIBLE);

			switch(AppPreferences.getDoubleReceiptTextSizeType(context))
			{
				case 0:
					rgdsr.check(R.id.doubleAllRadio);
					break;
				case 1:
					rgdsr.check(R.id.doubleTitlesRadio);
					break;
			}
		}
		else
		{
			rgdsr.setVisibility(View.GONE);
		}

		rgdsr.setOnCheckedChangeListener((group, checkedId) -> onDoubleTextTypeChanged(group, checkedId));

		CheckBox expandOrderAcknowledgeCheck = findViewById(R.id.ExpandingOrderAcknowledges);
		expandOrderAcknowledgeCheck.setChecked(AppPreferences.getExpandOrderAcknowledge(context));
		expandOrderAcknowledgeCheck.setOnClickListener(this::onExpandOrderAcknowledgesClick);

		CheckBox cutReceiptCheck = findViewById(R.id.printerCutCheck);
		cutReceiptCheck.setChecked(AppPreferences.getPrinterCutReceipt(context));
		// The box is checked before this listener is attached, so opening the dialog with auto-cut
		// already on shows no warning.
		cutReceiptCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onCutReceiptClick(buttonView, isChecked));

		CheckBox autoPrintReceiptCheck = findViewById(R.id.autoPrintNewOrder);
		autoPrintReceiptCheck.setChecked(AppPreferences.getPrinterAutoPrintReceipt(context));
		autoPrintReceiptCheck.setOnCheckedChangeListener((buttonView, isChecked) -> onAutoPrintReceiptClick(buttonView, isChecked));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Stopping the dialog, for example after dismiss, saves once more so that edits to the URL
		// and padding fields reach storage even though no handler watches them.
		savePreferences();
	}
}
