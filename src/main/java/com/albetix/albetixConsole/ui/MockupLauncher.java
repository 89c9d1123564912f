/*
 * An empty activity that adds nothing to Activity's default behaviour.
 */
package com.albetix.albetixConsole.ui;

import android.app.Activity;

public class MockupLauncher extends Activity {
}
