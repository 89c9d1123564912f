package consolehost;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.ui.AlbetixConsole;

import consoleserver.ConsoleServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import testsupport.ConsoleTestSupport;

/**
 * Stand-in for the tablet that hosts the console, run by
 * {@code mvn -q test -Dtest=ConsoleHost -Dsurefire.failIfNoSpecifiedTests=false}. Under Robolectric
 * it starts the launcher Activity against the server stand-in on loopback, fires the alarms the
 * console schedules as the device's AlarmManager does, and prints what the screen shows. The
 * location id and key are typed into the login screen as the user at the tablet does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConsoleServer server = ConsoleTestSupport.start();
        System.out.println("Server stand-in at " + server.baseUrl());
        AlbetixConsole console = Robolectric.buildActivity(AlbetixConsole.class).setup().get();

        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.loginwithlocid_btn).performClick();
        print("Login screen", login.getWindow().getDecorView());
        ((EditText) login.findViewById(R.id.username_input)).setText(ConsoleTestSupport.LOCATION_ID);
        int[] keyFields = { R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4 };
        for (int i = 0; i < keyFields.length; i++) {
            ((EditText) login.findViewById(keyFields[i])).setText(ConsoleTestSupport.LOCATION_KEY.substring(4 * i, 4 * i + 4));
        }
        login.findViewById(R.id.login_btn).performClick();
        ConsoleTestSupport.awaitCompleted("/App/LocationDetails");

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Every scheduled alarm is sent once, at once, whatever its trigger time or interval,
            // unlike AlarmManager, which fires each at its time and repeats repeating ones.
            alarm.operation.send();
        }
        ConsoleTestSupport.awaitCompleted("/App/Orders");
        print("Console", console.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("Dialog", dialog.getWindow().getDecorView());
        }
        ConsoleTestSupport.stop(server);
    }

    private static void print(String title, View root) {
        System.out.println("=== " + title + " ===");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ExpandableListView) {
            ExpandableListAdapter orders = ((ExpandableListView) view).getExpandableListAdapter();
            for (int i = 0; i < orders.getGroupCount(); i++) {
                printTexts(orders.getGroupView(i, false, null, (ViewGroup) view));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
    }
}
