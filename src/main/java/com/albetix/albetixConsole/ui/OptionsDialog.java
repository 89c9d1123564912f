/*
 * Builds the options screen: the app version label, buttons that open other dialogs, screens and
 * system settings, three notification sound pickers with test buttons, and a live list of bonded
 * Bluetooth printers. onCreate must run first: it creates the parallel name and device lists,
 * their list adapter and the Handler, then starts a once-a-second redraw loop. onStart registers
 * the broadcast receiver and refills the printer list, and onStop releases the sound player,
 * unregisters the receiver and stops the loop. The receiver removes a printer by list position
 * when asked, and reacts to bond state changes with toasts and a list refill.
 */
package com.albetix.albetixConsole.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.printer.NetworkPrinters;

import io.sentry.Sentry;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;

import receiptprinter.PairedDeviceAdapter;

import printing.PrinterPrefs;

import app.menu.AdvancedOrderPrintActivity;
import app.menu.AdvancedOrderSoundActivity;
import app.menu.CurbsideSoundActivity;
import app.menu.SoundSelectActivity;

import app.core.AppUtils;
import app.core.DeviceUtils;
import app.core.OrderReminderMode;
import app.core.ReminderSound;
import app.core.RingtoneSound;

import app.settings.AppPreferences;
import app.settings.StoreInfo;

/**
 * Android dialog for the options menu.
 */
public class OptionsDialog extends Dialog {
    private final Context context;

    /**
     * Kept parallel to pairedDevices: index i of both lists refers to the same device, and the
     * removal broadcast's position indexes both.
     */
    private ArrayList<String> pairedDeviceNames;
    private ArrayList<BluetoothDevice> pairedDevices;
    /**
     * Stays null when DeviceUtils returns no adapter; the paired list is then only cleared, never
     * filled.
     */
    private BluetoothAdapter bluetoothAdapter = null;
    private PairedDeviceAdapter adapter;
    /**
     * One player shared by all three test buttons; each test releases the previous one before
     * creating a new one, so at most one plays.
     */
    private MediaPlayer mediaPlayer = null;

    /**
     * Created in onCreate; startRefreshing and stopRefreshing both depend on it existing.
     */
    private Handler handler;
    /**
     * Redraws the paired list rows every second. The finally block reschedules even if a lookup or
     * redraw throws, so the loop runs until stopRefreshing removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {
            try {
                final ListView listView = findViewById(R.id.listViewPaired);
                listView.invalidateViews();
            }
                finally {
                    handler.postDelayed(refreshRunnable, 1000);
                }
        }
    };


    /**
     * BroadcastReceiver that handles device removal requests and Bluetooth bond state changes.
     */
    private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals("com.albetix.albetixConsole.BROADCAST_REMOVE_BT_DEVICE")) {
                // A missing extra yields -1, which the position check below skips.
                int position = intent.getIntExtra("DevicePosition", -1);
                // Check that the position is valid, and remove the Bluetooth device.
                if (position >= 0) {
                    try {
                        BluetoothDevice d = pairedDevices.get(position);
                        // Both lists and the adapter change only when the bond removal reports
                        // success; a stale or out-of-range position throws and is reported to
                        // Sentry instead.
                        if (removeBondFromDevice(d)) {
                            pairedDeviceNames.remove(position);
                            pairedDevices.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }
                }
            }

            // Checked separately rather than as an else, since this receiver is registered for
            // both actions.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Get the paired device, and the old/new bond states.
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int newBondState =
                        intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                                BluetoothDevice.ERROR);
                int oldBondState =
                        intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                                BluetoothDevice.ERROR);
                if (device != null) {
                    // If the new bond state is BONDED and the old is BONDING, the printer was added, so refresh the paired devices list.
                    if (newBondState == BluetoothDevice.BOND_BONDED && oldBondState == BluetoothDevice.BOND_BONDING) {
                        Toast.makeText(OptionsDialog.this.context, context.getString(R.string.printer_added, deviceDisplayName(device)), Toast.LENGTH_SHORT).show();
                        PrinterPrefs.setPrinterAdded(true);
                        refreshPairedDevices();
                    } else if (newBondState == BluetoothDevice.BOND_NONE && oldBondState == BluetoothDevice.BOND_BONDED) {
                        Toast.makeText(OptionsDialog.this.context, context.getString(R.string.printer_removed, deviceDisplayName(device)), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

    OptionsDialog(Context context) {
        super(context);
        this.context = context;
    }

    @SuppressLint("MissingPermission")
    private String deviceDisplayName(BluetoothDevice d) {
        // A null name shows as the literal "NULL". Otherwise the first match in
        // AppPreferences.printerNames is replaced using the pin at the same index, e.g. a match at
        // index 2 gives "Albetix Printer (" plus printerPins entry 2 plus ")".
        String name = d.getName();
        if (name == null)
            return "NULL";
        else {
            for (int i = 0; i < AppPreferences.printerNames.size(); i++) {
                if (name.equals(AppPreferences.printerNames.get(i))) {
                    name = "Albetix Printer (" + AppPreferences.printerPins.get(i) + ")";
                    break;
                }
            }
            return name;
        }
    }

    /**
     * Refresh the paired devices list.
     */
    @SuppressLint("MissingPermission")
    private void refreshPairedDevices() {
        // Both lists are cleared together so their indexes stay aligned after the refill.
        pairedDeviceNames.clear();
        pairedDevices.clear();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices.size() > 0) {
                for (BluetoothDevice device : bondedDevices) {
                    // Keeps only devices whose major class is IMAGING or UNCATEGORIZED; devices
                    // with no class and all other classes (phones, audio and so on) are left out.
                    if (device != null && device.getBluetoothClass() != null && (device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING || device.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED)) {
                        pairedDeviceNames.add(deviceDisplayName(device));
                        pairedDevices.add(device);
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void showSystemDialog(View v) {
        // Opens the advanced options dialog and closes this one, so only one options dialog is
        // showing.
        AdvancedOptionsDialog systemDialog = new AdvancedOptionsDialog(context);
        systemDialog.show();
        dismiss();
    }

    private void openNetworkPrinters(View v) {
        Intent intent = new Intent(context.getApplicationContext(), NetworkPrinters.class);
        context.startActivity(intent);
        dismiss();
    }

    /**
     * Test playing the set new order notification sound.
     */
    private void testNewOrderSound(View v) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // The stored index picks the sound; RingtoneSound.fromIndex is looked up again below only
        // to name it in the toast.
        mediaPlayer = MediaPlayer.create(context, RingtoneSound.fromIndex(AppPreferences.getNotificationSound(context)).rawResId);
        mediaPlayer.start();
        RingtoneSound selectedSound = RingtoneSound.fromIndex(AppPreferences.getNotificationSound(context));
        Toast.makeText(context, "Testing Sound: " + selectedSound.name(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Test playing the set popup notification sound.
     */
    private void testPopupSound(View v) {
        // When the stored popup sound is Off, nothing plays and no toast appears; onCreate also
        // disables this button in that case.
        ReminderSound undertestSound = ReminderSound.fromIndex(AppPreferences.getAdvancedOrderPopupSound(context));
        if (undertestSound != ReminderSound.Off) {
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = MediaPlayer.create(context, undertestSound.rawResId);
            mediaPlayer.start();
            Toast.makeText(context, "Testing Sound: " + undertestSound.name(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Test playing the curbside Pickup popup sound notification.
     */
    private void testCurbsideSound(View v) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }

        // Unlike the popup test, there is no Off check here; onCreate disables this button when
        // the stored curbside sound is Off.
        mediaPlayer = MediaPlayer.create(context, ReminderSound.fromIndex(AppPreferences.getCurbsidePopupSound(context)).rawResId);
        mediaPlayer.start();
        ReminderSound selectedSound = ReminderSound.fromIndex(AppPreferences.getCurbsidePopupSound(context));
        Toast.makeText(context, "Testing Sound: " + selectedSound.name(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shaped like a DialogInterface click listener so the help dialog's OK button can call it; it
     * opens the system Bluetooth settings screen.
     */
    private void openBluetoothSettings(DialogInterface di, int id) {
        Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
        context.startActivity(intent);
    }

    private void showConnectPrinterHelp(View v) {
        // The Cancel button has no listener, so it only closes the help dialog.
        new AlertDialog.Builder(context)
                .setTitle("Connect Printer")
                .setMessage("On the next screen, please find and connect to the Bluetooth Printer, then return to the Albetix Console app.\n\nThe passcode when pairing should be 0000 or 1234.")
                .setPositiveButton("OK", (dialog, whichButton) -> {
                    openBluetoothSettings(dialog, whichButton);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Uses reflection to remove a bond with the given Bluetooth device object.
     *
     * @param btDevice The Bluetooth device to remove from the paired devices list.
     * @return True if the bond removal was successful, false otherwise.
     */
    private boolean removeBondFromDevice(BluetoothDevice btDevice) {
        try {
            // removeBond is not public SDK API, so it is looked up by name at run time. Any
            // lookup, access or invocation failure is reported and gives false.
            Class<?> btDeviceInstance = Class.forName(BluetoothDevice.class.getName());
            Method removeBondMethod = btDeviceInstance.getMethod("removeBond");
            return (boolean) removeBondMethod.invoke(btDevice);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        return false;
    }

    void startRefreshing() {
        // Runs the redraw once, right away, on the calling thread; the runnable then keeps
        // rescheduling itself through handler.
        refreshRunnable.run();
    }

    void stopRefreshing() {
        // Drops the pending redraw, which ends the self-rescheduling loop.
        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Android method that is called when the dialog is created.
     *
     * @param savedInstanceState Object containing information when the Activity is being saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.options);

        // Display the app version.
        PackageInfo packageInfo = null;
        try {
            // If the package lookup fails, the version label keeps its layout text.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            Sentry.captureException(e1);
        }

        TextView verText = findViewById(R.id.versionText);

        if (packageInfo != null) {
            // The suffix depends only on AppUtils.isInstalledFromPlayStore, e.g. versionName "2.1"
            // gives "v2.1 GP" or "v2.1 SL".
            if (AppUtils.isInstalledFromPlayStore(context)) {
                verText.setText("v" + packageInfo.versionName + " GP");
            } else {
                verText.setText("v" + packageInfo.versionName + " SL");
            }
        }

        Button systemDialogButton = findViewById(R.id.systemButton);
        systemDialogButton.setOnClickListener(this::showSystemDialog);

        Button openNetPrinterDialogButton = findViewById(R.id.add_network_printer_btn);
        openNetPrinterDialogButton.setOnClickListener(this::openNetworkPrinters);

        // The lists and adapter are created here, before onStart's refill and before the receiver
        // can use them.
        bluetoothAdapter = DeviceUtils.getBluetoothAdapter();
        pairedDeviceNames = new ArrayList<String>();
        pairedDevices = new ArrayList<BluetoothDevice>();
        // The adapter wraps pairedDeviceNames itself, so clearing or adding to that list followed
        // by notifyDataSetChanged updates the rows.
        adapter = new PairedDeviceAdapter(context, android.R.layout.simple_list_item_1, pairedDeviceNames);

        ListView list = this.findViewById(R.id.listViewPaired);
        list.setAdapter(adapter);

        Spinner myNewOrderSoundSpin = findViewById(R.id.newOrderSoundDropdown);
        final SoundSelectActivity selectSound = new SoundSelectActivity();
        myNewOrderSoundSpin.setOnItemSelectedListener(selectSound);
        // The spinner positions follow the order of the names, and the stored preference is used
        // directly as a position, so it must be a valid index into this list.
        ArrayAdapter<String> a = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, RingtoneSound.getSoundNames(context));
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myNewOrderSoundSpin.setAdapter(a);
        myNewOrderSoundSpin.setSelection(AppPreferences.getNotificationSound(context));

        Button newOrderSoundBtn = findViewById(R.id.newOrderSoundTestBtn);
        // Null-checked so a layout without this button still works; the same pattern guards the
        // other test buttons below.
        if (newOrderSoundBtn != null) {
            newOrderSoundBtn.setOnClickListener(this::testNewOrderSound);
        }

        Spinner orderSpin = findViewById(R.id.orderReminderDropdown);
        final AdvancedOrderPrintActivity orderSelectReminder = new AdvancedOrderPrintActivity();
        orderSpin.setOnItemSelectedListener(orderSelectReminder);
        // Build the reminder names array adapter from the OrderReminderMode list.
        ArrayAdapter<String> adapterReminder = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, OrderReminderMode.getReminderNames(context));
        adapterReminder.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orderSpin.setAdapter(adapterReminder);
        // Select the stored reminder type.
        orderSpin.setSelection(AppPreferences.getAdvancedOrderReminderType(context));

        Spinner myAdvancedOrderSoundSpin = findViewById(R.id.soundDropdown);
        final AdvancedOrderSoundActivity orderPopupSound = new AdvancedOrderSoundActivity();
        myAdvancedOrderSoundSpin.setOnItemSelectedListener(orderPopupSound);
        // Build the sound names array adapter from the ReminderSound list.
        ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ReminderSound.getSoundNames(context));
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myAdvancedOrderSoundSpin.setAdapter(adapterSpinner);
        myAdvancedOrderSoundSpin.setSelection(AppPreferences.getAdvancedOrderPopupSound(context));

        Button orderSoundBtn = findViewById(R.id.advancedOrderPopupSoundTestBtn);
        if (orderSoundBtn != null) {
            ReminderSound popupSound = ReminderSound.fromIndex(AppPreferences.getAdvancedOrderPopupSound(context));
            // The enabled state and the on or off drawable reflect the stored sound only when the
            // dialog is created; nothing in this class updates them when the spinner changes.
            orderSoundBtn.setEnabled(popupSound != ReminderSound.Off);
            orderSoundBtn.setBackground(ContextCompat.getDrawable(context, popupSound == ReminderSound.Off ? R.drawable.custom_audio_btn_off : R.drawable.custom_audio_btn_on));
            orderSoundBtn.setOnClickListener(this::testPopupSound);
        }

        View curbsideWarning = findViewById(R.id.curbsidePickupEnableNote);
        if(curbsideWarning != null) {
            StoreInfo storeInfo = AppPreferences.getStoreInfo();
            // The note is hidden only when store info exists and showCurbsidePickup is true;
            // missing store info leaves it visible.
            curbsideWarning.setVisibility(storeInfo != null && storeInfo.showCurbsidePickup ? View.GONE : View.VISIBLE);
        }

        Spinner myCurbsideOrderSoundSpin = findViewById(R.id.curbsideSoundDropdown);
        final CurbsideSoundActivity curbsideSelectOrderSound = new CurbsideSoundActivity();
        myCurbsideOrderSoundSpin.setOnItemSelectedListener(curbsideSelectOrderSound);
        ArrayAdapter<String> adapterCurbside = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, ReminderSound.getSoundNames(context));
        adapterCurbside.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        myCurbsideOrderSoundSpin.setAdapter(adapterCurbside);
        myCurbsideOrderSoundSpin.setSelection(AppPreferences.getCurbsidePopupSound(context));

        Button curbsideBtn = findViewById(R.id.curbsideSoundTestBtn);
        if(curbsideBtn != null) {
            ReminderSound curbsideSound = ReminderSound.fromIndex(AppPreferences.getCurbsidePopupSound(context));
            curbsideBtn.setEnabled(curbsideSound != ReminderSound.Off);
            curbsideBtn.setBackground(ContextCompat.getDrawable(context, curbsideSound != ReminderSound.Off ? R.drawable.custom_audio_btn_on : R.drawable.custom_audio_btn_off));
            curbsideBtn.setOnClickListener(this::testCurbsideSound);
        }

        Button connectPrinterDialogBtn = findViewById(R.id.bt_scan);
        connectPrinterDialogBtn.setOnClickListener(this::showConnectPrinterHelp);

        context.getSharedPreferences("AlbetixPrefsFile", Context.MODE_PRIVATE);

        // Bound to the looper of the thread running onCreate, so the redraws run on that thread.
        handler = new Handler(Looper.myLooper());
        startRefreshing();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The app's own removal action is registered as not exported. The system bond-state action
        // is registered separately on the same receiver.
        ContextCompat.registerReceiver(context, bondReceiver, new IntentFilter("com.albetix.albetixConsole.BROADCAST_REMOVE_BT_DEVICE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // Refilled on every start, so pairings made in system settings while the dialog was hidden
        // appear on return.
        refreshPairedDevices();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mediaPlayer != null) {
            // Stops and frees any sound still playing from a test button.
            mediaPlayer.release();
        }

        SharedPreferences settings = context.getSharedPreferences("AlbetixPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        editor.apply();

        if (bondReceiver != null) {
            // Unregistering here pairs with the registration in onStart, and stopRefreshing then
            // ends the redraw loop.
            context.unregisterReceiver(bondReceiver);
        }
        stopRefreshing();
    }
}
