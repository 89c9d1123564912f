/*
 * Shows a dialog that lists menu categories and their items, with switches that turn each one on
 * or off on the server. onCreate asks the server for the category list. A receiver, registered in
 * onStart and removed in onStop, handles each completed post request: the list reply is parsed
 * into the menu and bound to an expandable list adapter, and toggle replies are applied to the
 * matching category or item. A switch click posts a toggle and shows a spinner. A failed reply
 * shows an error text and redraws the list.
 */
package app.menu;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestRules;
import com.albetix.albetixConsole.net.RequestSender;

import io.sentry.Sentry;

import java.util.Objects;

import org.json.JSONObject;

import app.core.AppUtils;

public class ShutoffDialog extends Dialog {
    /**
     * The receiver is registered and unregistered through this context, and list rows are inflated
     * with it.
     */
    private final Context context;
    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only post-completion broadcasts are handled; any other action that reaches this
            // receiver is ignored.
            if (action != null && action.equals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED")) {

                // A missing status extra defaults to 0, which fails the success check below.
                int statusCode = intent.getIntExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_STATUS", 0);
                String response = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_RESULT");
                String postRequest = intent.getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI");
                TextView txtStatus = findViewById(R.id.loading_text);

                boolean success = true;
                // Example: status 200 with an empty body counts as a failure, and so does any
                // status other than 200.
                if (statusCode != 200 || response == null || response.equals(""))
                    success = false;
                else {
                    // Routes whose rule allows offline use must also have a body that parses as
                    // success; other routes pass on status and body alone. requireNonNull throws
                    // if the request URI has no rule.
                    RequestRules.RequestRule rule = RequestRules.getRule(postRequest);
                    Objects.requireNonNull(rule);
                    if (rule.offlineAllowed) {
                        if (!AppUtils.parseSuccess(response))
                            success = false;
                    }
                }

                if (success) {
                    if (postRequest != null) {
                        // Replies are matched by request path. Toggle replies carry the new state
                        // and id, so the local model follows the server rather than the switch the
                        // user clicked.
                        switch (postRequest) {
                            case "/App/ToggleItem":
                                try {
                                    JSONObject jsonItem = new JSONObject(response);

                                    boolean active = jsonItem.getBoolean("isActive");
                                    int id = jsonItem.getInt("id");
                                    setItemActive(id, active);
                                } catch (Exception parseEx) {
                                    // A malformed toggle reply is only reported, and the model
                                    // keeps its old state.
                                    Sentry.captureException(parseEx);
                                }
                                break;
                            case "/App/ToggleCategory":
                                try {
                                    JSONObject jsonCat = new JSONObject(response);

                                    boolean active = jsonCat.getBoolean("isActive");
                                    int id = jsonCat.getInt("id");
                                    setCategoryActive(id, active);
                                } catch (Exception parseEx) {
                                    Sentry.captureException(parseEx);
                                }
                                break;
                            case "/App/GetCategoryItemList":
                                // The loading text is hidden once the list has arrived.
                                txtStatus.setVisibility(View.GONE);
                                // menu is replaced before binding so the new adapter reads the
                                // fresh categories. A failed parse gives an empty menu, so the
                                // list shows no groups.
                                menu = MenuParser.parse(response);
                                bindAdapter();
                                break;
                        }
                    }
                } else {
                    // Any failure, including a failed toggle, shows the error text and redraws the
                    // rows. The redraw resets each switch to the model's state and hides the
                    // spinners.
                    txtStatus.setVisibility(View.VISIBLE);
                    txtStatus.setText(R.string.error_loading_menu);
                    refreshMenuView();
                }
            }
        }
    };
    /**
     * Starts as an empty parser so the adapter and the toggle updates see a non-null menu until
     * the list reply replaces it.
     */
    private MenuParser menu = new MenuParser();

    public ShutoffDialog(Context context) {
        super(context);
        this.context = context;
    }

    private void refreshMenuView() {
        ExpandableListView menuList = findViewById(R.id.menu_section);
        // invalidateViews rebuilds the visible rows through getGroupView and getChildView, which
        // set each switch from the model and hide the progress bars.
        menuList.invalidateViews();
    }

    /**
     * Every category with a matching id is updated. When none matches, the model is unchanged but
     * the list is still redrawn.
     */
    private void setCategoryActive(int catId, boolean active) {
        if (menu != null) {
            for (Object o : menu.categories) {
                MenuCategory cat = (MenuCategory) o;
                if (cat.categoryId == catId)
                    cat.active = active;
            }
        }
        refreshMenuView();
    }

    /**
     * Items are matched across all categories, so an item id that appears under several categories
     * is updated in each of them.
     */
    private void setItemActive(int itemId, boolean active) {
        if (menu != null) {
            for (Object menuCat : menu.categories) {
                MenuCategory cat = (MenuCategory) menuCat;
                for (Object appItem : cat.items) {
                    MenuItem2 item = (MenuItem2) appItem;
                    if (item.itemId == itemId)
                        item.active = active;
                }
            }
        }
        refreshMenuView();
    }

    /**
     * The new adapter reads the menu field on every call, so later model changes appear after a
     * redraw without binding again.
     */
    private void bindAdapter() {

        ExpandableListAdapter adapter = new ExpandableListAdapter() {

            // Hides the switch and shows the spinner while the request is pending; the row comes
            // back when the result broadcast causes a redraw.
            private void toggleItem(final ProgressBar progress, final MenuItem2 item, View v) {
                v.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                // The path suffix carries the item id; for example, item 42 posts "/42".
                RequestSender.postRequest(context, "/App/ToggleItem", "/" + item.itemId);
            }

            private void toggleCategory(final ProgressBar progress, final MenuCategory cat, View v) {
                v.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);

                RequestSender.postRequest(context, "/App/ToggleCategory", "/" + cat.categoryId);
            }

            // Observers are not kept, so the list is never notified of data changes;
            // refreshMenuView redraws it instead.
            @Override
            public void registerDataSetObserver(DataSetObserver observable) {
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver datasetobserver) {
            }

            @Override
            public int getGroupCount() {
                return menu.categories.size();
            }

            @Override
            public int getChildrenCount(int i) {
                return ((MenuCategory) menu.categories.get(i)).items.size();
            }

            @Override
            public Object getGroup(int i) {
                return menu.categories.get(i);
            }

            @Override
            public Object getChild(int i, int j) {
                return ((MenuCategory) menu.categories.get(i)).items.get(j);
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public boolean hasStableIds() {
                return true;
            }

            @Override
            public boolean isChildSelectable(int i, int i1) {
                return true;
            }

            @Override
            public View getGroupView(int index, boolean isExpanded, View convertView, ViewGroup viewGroup) {
                View view = convertView;

                if (view == null) {
                    // A row is inflated only when no recycled view is given. If the inflater
                    // service is missing, the group view stays null.
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (inflater != null)
                        view = inflater.inflate(R.layout.menu_category, null);
                }

                if (view != null) {
                    final MenuCategory cat = (MenuCategory) menu.categories.get(index);
                    Switch catSwitch = view.findViewById(R.id.cat_switch);
                    catSwitch.setChecked(cat.active);
                    catSwitch.setVisibility(View.VISIBLE);

                    TextView catLabel = view.findViewById(R.id.cat_title);
                    catLabel.setText(cat.categoryName);

                    final ProgressBar progress = view.findViewById(R.id.cat_prog);
                    progress.setVisibility(View.GONE);

                    // A new listener is set on every bind, so a recycled row toggles the category
                    // it currently shows.
                    catSwitch.setOnClickListener(v -> toggleCategory(progress, cat, v));
                }
                return view;
            }

            @Override
            public View getChildView(int index, int subIndex, boolean isLastInGroup, View convertView, ViewGroup viewGroup) {
                View view = convertView;

                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.menu_item, null);
                }

                // Data is looked up by position on every bind, so recycled rows show the current
                // model.
                MenuCategory cat = (MenuCategory) menu.categories.get(index);

                MenuItem2 item = (MenuItem2) cat.items.get(subIndex);

                final Switch itemSwitch = view.findViewById(R.id.item_switch);
                itemSwitch.setChecked(item.active);
                itemSwitch.setVisibility(View.VISIBLE);

                TextView itemLabel = view.findViewById(R.id.item_title);
                itemLabel.setText(item.itemName);

                final ProgressBar progress = view.findViewById(R.id.item_prog);
                progress.setVisibility(View.GONE);

                // The listener is rebound each time, so a recycled row toggles the item it now
                // shows.
                itemSwitch.setOnClickListener(v -> toggleItem(progress, item, v));
                return view;
            }

            @Override
            public long getCombinedChildId(long l, long l2) {
                return 0;
            }

            @Override
            public long getCombinedGroupId(long l) {
                return 0;
            }

            @Override
            public void onGroupCollapsed(int i) {
            }

            @Override
            public void onGroupExpanded(int i) {

            }

            @Override
            public boolean areAllItemsEnabled() {
                return false;
            }

            @Override
            public boolean isEmpty() {
                // Empty until a category list with at least one category has been parsed.
                return menu.categories.size() == 0;
            }
        };

        ExpandableListView menuList = findViewById(R.id.menu_section);
        menuList.setAdapter(adapter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires the title feature to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The list request below is sent once per creation. Its answer is handled only if onStart
        // has registered the receiver by the time the broadcast arrives.
        setContentView(R.layout.menu_shutoff);

        // Retrieve the menu from the server
        RequestSender.postRequest(context, "/App/GetCategoryItemList", null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        IntentFilter updateIntentFilter = new IntentFilter("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_COMPLETED");

        // Registered as not exported, so only broadcasts from this app reach it. This registration
        // pairs with the unregisterReceiver call in onStop.
        ContextCompat.registerReceiver(context, resultReceiver, updateIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (resultReceiver != null) {
            // Unregistering here matches the registration in onStart, so the two calls must stay
            // paired.
            context.unregisterReceiver(resultReceiver);
        }
    }
}
