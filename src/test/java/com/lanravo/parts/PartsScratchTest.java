package com.lanravo.parts;

import android.content.Context;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.FixMethodOrder;
import org.robolectric.RuntimeEnvironment;
import com.lanravo.SdkTestCase;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartsScratchTest extends SdkTestCase {
    static Context first;
    @Test public void a() {
        first = RuntimeEnvironment.getApplication();
        System.out.println("XX a " + first.getDataDir() + " " + PreferenceManager.getDefaultSharedPreferences(first).getAll());
    }
    @Test public void b() {
        Context now = RuntimeEnvironment.getApplication();
        System.out.println("XX b old=" + first.getDataDir() + " new=" + now.getDataDir());
        System.out.println("XX old prefs " + PreferenceManager.getDefaultSharedPreferences(first).getAll() + " same=" + (PreferenceManager.getDefaultSharedPreferences(first) == PreferenceManager.getDefaultSharedPreferences(now)));
        System.out.println("XX new prefs " + PreferenceManager.getDefaultSharedPreferences(now).getAll());
    }
}
