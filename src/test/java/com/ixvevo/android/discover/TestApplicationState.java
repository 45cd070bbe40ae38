package com.ixvevo.android.discover;

import android.os.Environment;

import com.j256.ormlite.dao.DaoManager;
import com.ixvevo.android.discover.persistence.ApplicationOpenHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Robolectric starts a new MainApplication for every test but keeps the app's classes, and with
 * them their statics, for the whole run. Calling reset after each test lets the next start build
 * its database helper again (the helper allows one instance) and keeps stored classes from using
 * the previous test's DAOs.
 */
public final class TestApplicationState {

    private static final String[] CLASSES_WITH_DAO = {
        "com.ixvevo.android.discover.model.Folio",
        "com.ixvevo.android.discover.model.Article",
        "com.ixvevo.android.discover.model.OtherFolioPart",
        "com.ixvevo.android.discover.model.Section",
        "com.ixvevo.android.discover.model.Subscription",
        "com.ixvevo.android.discover.library.operation.FolioArchive",
        "com.ixvevo.android.discover.library.operation.FolioDownload",
        "com.ixvevo.android.discover.library.operation.FolioUpdate",
        "com.ixvevo.android.discover.library.operation.SectionDownload",
        "com.ixvevo.android.discover.library.operation.SectionUpdate"
    };

    private TestApplicationState() {
    }

    /** The app's external files directory, where folios go by default, is mounted and has room. */
    public static void mountStorage() {
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        ShadowEnvironment.setExternalStorageState(storage, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(storage, 100000, 100000, 100000);
    }

    public static void reset() throws Exception {
        Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
        count.setAccessible(true);
        ((AtomicInteger) count.get(null)).set(0);

        for (String name : CLASSES_WITH_DAO) {
            Field dao = Class.forName(name).getDeclaredField("_dao");
            if (Modifier.isStatic(dao.getModifiers())) {
                dao.setAccessible(true);
                dao.set(null, null);
            }
        }
        DaoManager.clearCache();
    }
}
