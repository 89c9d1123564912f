/*
 * Checks the menu shut-off dialog. Once the category and item list has loaded from the server,
 * flipping an item switch or a category switch sends a toggle request. The server's menu then
 * records the new IsActive value, and the adapter's views show the new state. Each step waits for
 * its request to complete before checking.
 */
package app.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Switch;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import consoleserver.ConsoleServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ConsoleTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ShutoffDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ConsoleServer server;

    @Before
    public void setUp() {
        server = ConsoleTestSupport.start();
        ConsoleTestSupport.logIn(app);
        RequestSender.startRequestThread(app);
    }

    @After
    public void tearDown() {
        ConsoleTestSupport.stop(server);
    }

    @Test
    public void itemsAndCategoriesAreSwitchedOffAndOn() throws Exception {
        // Showing the dialog requests the category item list, and the adapter is read only after
        // that request completes.
        ShutoffDialog dialog = new ShutoffDialog(app);
        dialog.show();
        ConsoleTestSupport.awaitCompleted("/App/GetCategoryItemList");
        ExpandableListView menuList = dialog.findViewById(R.id.menu_section);
        ExpandableListAdapter adapter = menuList.getExpandableListAdapter();

        // Margherita (101) off, then the Drinks category (12) off and on again.
        adapter.getChildView(0, 0, false, null, menuList).findViewById(R.id.item_switch).performClick();
        ConsoleTestSupport.awaitCompleted("/App/ToggleItem");
        assertFalse(server.menu().getJSONObject(0).getJSONArray("Items").getJSONObject(0).getBoolean("IsActive"));
        // getChildView with a null convertView builds a fresh view from the adapter's current
        // data; it is polled because the switch updates after the response arrives.
        ConsoleTestSupport.await(() -> !((Switch) adapter.getChildView(0, 0, false, null, menuList).findViewById(R.id.item_switch)).isChecked());

        View drinks = adapter.getGroupView(1, false, null, menuList);
        drinks.findViewById(R.id.cat_switch).performClick();
        // Right after the click, the category shows its progress indicator while the toggle
        // request is pending.
        assertEquals(View.VISIBLE, drinks.findViewById(R.id.cat_prog).getVisibility());
        ConsoleTestSupport.awaitCompleted("/App/ToggleCategory");
        // server.menu() index 1 is the Drinks category, the same position as adapter group 1.
        assertFalse(server.menu().getJSONObject(1).getBoolean("IsActive"));
        ConsoleTestSupport.await(() -> !((Switch) adapter.getGroupView(1, false, null, menuList).findViewById(R.id.cat_switch)).isChecked());

        // A second click on a freshly built group view turns the category back on.
        adapter.getGroupView(1, false, null, menuList).findViewById(R.id.cat_switch).performClick();
        ConsoleTestSupport.awaitCompleted("/App/ToggleCategory");
        assertTrue(server.menu().getJSONObject(1).getBoolean("IsActive"));
        ConsoleTestSupport.await(() -> ((Switch) adapter.getGroupView(1, false, null, menuList).findViewById(R.id.cat_switch)).isChecked());
    }
}
