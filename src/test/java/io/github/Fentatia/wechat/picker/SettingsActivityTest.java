package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void launcherOpensSettingsAndSwitchReachesHook() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        assertTrue(((TextView) activity.findViewById(R.id.version_text)).getText().toString().contains("1.0"));
        Switch replace = activity.findViewById(R.id.switch_replace);
        assertTrue(replace.isChecked());
        replace.setChecked(false);
        assertFalse(ModulePrefs.from(app.getSharedPreferences(ModulePrefs.NAME, 0)).replacePicker);
        assertFalse(ModulePrefs.load().replacePicker);
    }
}
