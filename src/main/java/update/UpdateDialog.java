/*
 * Shows a dialog with a text field that starts an app update. OK passes the typed URL to
 * AppUpdater, or, if the field is empty, the console base URL plus a fixed APK path. Cancel closes
 * the dialog, and Support opens a help page in a browser.
 */
package update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.widget.EditText;

import com.albetix.albetixConsole.R;

import app.settings.AppPreferences;

public class UpdateDialog
{

	public UpdateDialog(Context context)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.force_update));
		builder.setMessage(context.getString(R.string.this_will_force_a_download_of_the_app));

		final EditText input = new EditText(context);

		input.setInputType(InputType.TYPE_CLASS_TEXT);

		builder.setView(input);

		builder.setPositiveButton(context.getString(R.string.ok), (dialog, which) -> {
			String text = input.getText().toString();

			// The default is used only for a field that is exactly empty; text made only of spaces
			// goes to AppUpdater as a URL and faces its own check.
			if (text.equals(""))
			{
				new AppUpdater(context, AppPreferences.getBaseConsoleUrl(context) + "/Content/KitchenHub.apk");
			} else
			{
				new AppUpdater(context, text);
			}
		});

		builder.setNegativeButton(context.getString(R.string.cancel), (dialog, which) -> dialog.cancel());

		builder.setNeutralButton("Support", (dialog, which) -> {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.kitchenhub.example/hc/en-us/articles/360018229572"));
			context.startActivity(browserIntent);
			dialog.cancel();
		});

		builder.show();

	}

}
