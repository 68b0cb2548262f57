/*
 * Checks Permission's view data in two ways. requestPermissionViewData builds it from the app's
 * manifest and answers through a callback awaited with AppStart.await, while
 * Configuration.getPermissionViewData returns the data for a chosen language directly. Each test
 * runs between AppStart.start and stop, so the app is up for both.
 */
package com.galvivo.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvivo.Configuration;
import com.galvivo.Permission;
import com.galvivo.ResultAPI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import testsupport.AppStart;

@RunWith(RobolectricTestRunner.class)
public class PermissionJobsTest {

    private AppStart app;

    @Before public void start() {
        app = AppStart.start();
    }

    @After public void stop() {
        app.stop();
    }

    @Test public void permissionViewDataListsTheManifestsGroups() {
        AtomicReference<ResultAPI> result = new AtomicReference<>();
        AtomicReference<Permission.PermissionViewData> data = new AtomicReference<>();
        // The data is set before the result, so once await returns on the result the data is
        // already there.
        Permission.INSTANCE.requestPermissionViewData((r, d) -> { data.set(d); result.set(r); });
        assertTrue(String.valueOf(AppStart.await(result)), result.get().isSuccess());
        // The contents title here is the manifest-based view's own text, distinct from the
        // per-language text checked in the next test.
        assertEquals("PERMISSIONS", data.get().getContents());
        // the manifest asks for GET_ACCOUNTS (contacts) only among the groups the view describes
        assertEquals(1, data.get().getPermissions().size());
        assertEquals(Permission.PermissionCategory.Contacts, data.get().getPermissions().get(0).getPermissionCategory());
        // The native name is the platform's permission-group name, not the single permission the
        // manifest lists.
        assertEquals("android.permission-group.CONTACTS", data.get().getPermissions().get(0).getNativePermissionName());
        assertEquals("Common", data.get().getCommons().get(0).getTitle());
        assertEquals("Needed for the game to run.", data.get().getCommons().get(0).getContents());
    }

    @Test public void permissionViewDataFollowsTheLanguage() {
        // This Configuration is the hivecore one, written out in full because
        // com.galvivo.Configuration is imported.
        Permission.PermissionViewData english = Configuration.INSTANCE.getPermissionViewData(com.prilerex.hivecore.Configuration.HIVELanguage.LanguageEN);
        assertEquals("Permissions", english.getContents());
        // Unlike the manifest-based list above, this list starts with the Phone group.
        assertEquals("Phone", english.getPermissions().get(0).getTitle());
        assertEquals("Common", english.getCommons().get(0).getTitle());

        Permission.PermissionViewData korean = Configuration.INSTANCE.getPermissionViewData(com.prilerex.hivecore.Configuration.HIVELanguage.LanguageKO);
        assertEquals("권한 안내", korean.getContents());
        assertEquals("전화", korean.getPermissions().get(0).getTitle());
        // Both languages must describe the same number of groups; only the texts change.
        assertEquals(english.getPermissions().size(), korean.getPermissions().size());
    }
}
