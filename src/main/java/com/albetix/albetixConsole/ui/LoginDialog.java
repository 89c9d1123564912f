/*
 * Signs a location in by one of two paths: typing a location id and a 20-character key spread over
 * five 4-character fields, or signing in to a manage web page in a WebView whose script sends back
 * a location list through a JavaScript bridge. Both paths end in saveLocation, which writes the id
 * and key to the "AlbetixPrefsFile" preferences and to AppPreferences, then posts a
 * location-details request through RequestSender. The WebViewClient records each page start in
 * currentPageUrl, and the bridge acts only while that URL is an https page on the manage host.
 * fillFields and showError let other code prefill the fields or show a failure on the id-entry
 * view.
 */
package com.albetix.albetixConsole.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.albetix.albetixConsole.R;

import com.albetix.albetixConsole.net.RequestSender;

import app.settings.AppPreferences;

import io.sentry.Sentry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LoginDialog extends Dialog {
	private static final String MANAGE_URL = "https://manage.tabletop.example";
	private final Context context;
	private final TextView errorText;
	private final EditText usernameInput;
	private final EditText key0Input;
	private final EditText key1Input;
	private final EditText key2Input;
	private final EditText key3Input;
	private final EditText key4Input;
	private final LinearLayout locationIdLayout;
	private final LinearLayout buttonsLayout;
	/**
	 * The manager-login dialog while it is open, otherwise null. showManagerLogin replaces it, and
	 * the bridge clears it after handling a location list.
	 */
	private AlertDialog webLoginDialog;
	/**
	 * Written by the WebViewClient when a page starts and read by LoginJsBridge.sendKeys, which
	 * the WebView calls on a background thread; hence volatile.
	 */
	private volatile String currentPageUrl;

	/**
	 * Instantiates a login dialog.
	 */
	LoginDialog(Context context) {
		super(context);
		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		setCancelable(true);

		//initialises login types buttons/text views

		locationIdLayout = findViewById(R.id.loginwithlocationid);
		// The id-entry area stays hidden until the location login button is pressed.
		locationIdLayout.setVisibility(View.GONE);

		buttonsLayout = findViewById(R.id.loginbuttons);

		Button managerLoginButton = findViewById(R.id.loginwithmanager_btn);
		managerLoginButton.setOnClickListener(this::onManagerLoginClick);

		Button locationLoginButton = findViewById(R.id.loginwithlocid_btn);
		locationLoginButton.setOnClickListener(this::onLocationLoginClick);

		TextView signUpTxt = findViewById(R.id.signUpTxt);
		signUpTxt.setOnClickListener(this::onSignUpClick);

		//initialises text fields validation
		errorText = findViewById(R.id.errorText);
		errorText.setVisibility(View.INVISIBLE);
		usernameInput = findViewById(R.id.username_input);
		key0Input = findViewById(R.id.key0);
		key1Input = findViewById(R.id.key1);
		key2Input = findViewById(R.id.key2);
		key3Input = findViewById(R.id.key3);
		key4Input = findViewById(R.id.key4);

		linkKeyFields(key0Input, key1Input);
		linkKeyFields(key1Input, key2Input);
		linkKeyFields(key2Input, key3Input);
		linkKeyFields(key3Input, key4Input);

		//other buttons
		Button loginButton = findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this::onLoginClick);

		Button cancelButton = findViewById(R.id.cancel_btn);
		cancelButton.setOnClickListener(this::onCancelClick);
	}

	private Boolean saveLocation(String id, String key) {
		// Rejects an empty id or a key that is not exactly 20 characters. For example, a
		// 19-character key from one short field returns false and stores nothing.
		if (id.equals("") || key.equals("") || key.length() != 20) {
			return false;
		}

		//writes data to shared preferences.
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences("AlbetixPrefsFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("LocationID", id);
		editor.putString("LocationKey", key);
		editor.apply();
		AppPreferences.setLocationId(context, id);
		AppPreferences.setLocationKey(context, key);

		// Request the location details
		RequestSender.postRequest(context, "/App/LocationDetails", "");
		return true;
	}

	/**
	 * Adds the behaviour to auto-select the next text field after the user types 4 characters into
	 * the first field.
	 * @param firstField The first key field
	 * @param nextField The next field that needs to be highlighted
	 */
	private void linkKeyFields(EditText firstField, EditText nextField) {
		firstField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Focus moves when the field holds exactly 4 characters, whether typed or set by
				// fillFields. key4Input is never linked to a following field.
				if (firstField.getText().toString().length() == 4)
					nextField.requestFocus();
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	private void showLocationIdLogin() {
		buttonsLayout.setVisibility(View.GONE);
		locationIdLayout.setVisibility(View.VISIBLE);
	}

	private void showManagerLogin() {
		// Any earlier web dialog is closed so that only one is open.
		if(webLoginDialog != null) {
			webLoginDialog.dismiss();
			webLoginDialog = null;
		}

		webLoginDialog = new AlertDialog.Builder(context).create();
		webLoginDialog.setTitle("Login with Tabletop Manage Account");
		LayoutInflater linf = getLayoutInflater();
		View v = linf.inflate(R.layout.webview, null);
		webLoginDialog.setView(v);
		WebView wv = v.findViewById(R.id.webview);
		wv.clearHistory();
		// The page's script needs JavaScript enabled to call the bridge.
		wv.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
			//noinspection deprecation
			wv.getSettings().setSaveFormData(false);
		}
		wv.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.0; Tabletop) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/73.0.3683.90 Mobile Safari/537.36");
		// The page's script reaches sendKeys through the name AlbetixConsole.
		wv.addJavascriptInterface(new LoginJsBridge(), "AlbetixConsole");

		final ProgressBar spinner = v.findViewById(R.id.spinner);
		// Cleared before loading so the bridge ignores calls until onPageStarted records the first
		// page.
		currentPageUrl = null;
		wv.loadUrl(MANAGE_URL);
		wv.setWebViewClient(createWebViewClient(spinner));

		webLoginDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.close), (dialog, which) -> closeWebDialog(dialog, which));
		webLoginDialog.show();
	}

	private static void closeWebDialog(DialogInterface dialog, int which) {
		dialog.dismiss();
	}

	private static boolean isManagePage(String url) {
		if (url == null) {
			return false;
		}
		Uri page = Uri.parse(url);
		String manageHost = Uri.parse(MANAGE_URL).getHost();
		// Accepts only https URLs whose host matches MANAGE_URL's host, ignoring case; the path
		// and query are not checked. A null URL, or one with no host, gives false.
		return "https".equalsIgnoreCase(page.getScheme()) && manageHost != null && manageHost.equalsIgnoreCase(page.getHost());
	}

	private void onManagerLoginClick(View ignore) {
		showManagerLogin();
	}

	private void onLocationLoginClick(View ignore) {
		showLocationIdLogin();
	}

	private void onSignUpClick(View ignore) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://restaurant.tabletop.example"));
		context.startActivity(intent);
	}

	private void onLoginClick(View ignore) {
		String id = usernameInput.getText().toString();
		// The five fields are joined in order, so saveLocation sees 20 characters only when each
		// field holds 4.
		String key = key0Input.getText().toString() + key1Input.getText().toString() + key2Input.getText().toString() + key3Input.getText().toString() + key4Input.getText().toString();

		boolean success = saveLocation(id, key);

		if (success) {
			dismiss();
		} else {
			errorText.setText(context.getApplicationContext().getString(R.string.login_error_text));
			errorText.setVisibility(View.VISIBLE);
		}
	}

	private void onCancelClick(View ignore) {
		dismiss();
	}

	private WebViewClient createWebViewClient(ProgressBar spinner) {
		// The two clients differ only in which shouldOverrideUrlLoading overload they implement:
		// the String form below API 24, and the WebResourceRequest form from API 24 on.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentPageUrl = url;
				spinner.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			@SuppressWarnings("deprecation")
			// Used below API 24
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads in this same WebView, so navigation stays in the dialog and
				// each page passes through onPageStarted, which updates currentPageUrl.
				view.loadUrl(url);
				return true;
			}
		}
		: new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				spinner.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				currentPageUrl = url;
				spinner.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				view.loadUrl(url);
				return true;
			}
		};
	}

	void fillFields(String locationId, String locationKey) {
		usernameInput.setText(locationId);
		// Only a 20-character key is split, into indexes 0-4, 4-8, 8-12, 12-16 and 16-20. Any
		// other length blanks all five fields.
		if (locationKey.length() == 20) {
			key0Input.setText(locationKey.substring(0, 4));
			key1Input.setText(locationKey.substring(4, 8));
			key2Input.setText(locationKey.substring(8, 12));
			key3Input.setText(locationKey.substring(12, 16));
			key4Input.setText(locationKey.substring(16, 20));
		} else {
			key0Input.setText("");
			key1Input.setText("");
			key2Input.setText("");
			key3Input.setText("");
			key4Input.setText("");
		}
	}

	void showError(String error) {
		// Switches to the id-entry view first so the error text is on screen.
		showLocationIdLogin();
		errorText.setText(error);
		errorText.setVisibility(View.VISIBLE);
	}

	class LoginJsBridge {
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void sendKeys(String locations) {
			// Calls made while the WebView shows a page that is not on the manage host are
			// ignored.
			if (!isManagePage(currentPageUrl)) {
				return;
			}
			if (locations != null) {
				try {
					JSONArray jArray = new JSONArray(locations);
					JSONObject jObject;
					// With more than one location the user picks a name. With exactly one, it is
					// saved at once. An empty array saves nothing.
					if (jArray.length() > 1) {
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						alert.setTitle("Select Tabletop Location:");
						ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
						for (int i = 0; i < jArray.length(); i++) {
							jObject = new JSONObject(jArray.get(i).toString());
							arrayAdapter.add(jObject.getString("name"));
						}
						alert.setNegativeButton("Cancel", (dialog, which) -> cancelSelection(dialog, which));

						alert.setAdapter(arrayAdapter, (dialog, which) -> onLocationPicked(jArray, dialog, which));
						// The WebView calls this on its own thread; a dialog is shown on the main one.
						new Handler(Looper.getMainLooper()).post(alert::show);
					} else if (jArray.length() > 0) {
						jObject = new JSONObject(jArray.get(0).toString());
						// The numeric "id" is stored as its decimal string, e.g. 42 becomes "42".
						saveLocation(Integer.toString(jObject.getInt("id")), jObject.getString("key"));
						dismiss();
					}
				} catch (JSONException e) {
					Sentry.captureException(e);
				}
			}
			// Once the guard passes, the web dialog is closed in every case, including a null or
			// malformed list.
			if (webLoginDialog != null) {
				webLoginDialog.dismiss();
				webLoginDialog = null;
			}
		}

		private void onLocationPicked(JSONArray jArray, DialogInterface dialog, int which) {
			try {
				// which is the adapter position, and it matches the array index because the names
				// were added in array order.
				JSONObject jObject = new JSONObject(jArray.get(which).toString());
				saveLocation(Integer.toString(jObject.getInt("id")), jObject.getString("key"));
				dismiss();
			} catch (JSONException e) {
				Sentry.captureException(e);
			}
		}

		private void cancelSelection(DialogInterface dialog, int which) {
			// Closes only the picker; the login dialog stays open.
			dialog.dismiss();
		}
	}
}
