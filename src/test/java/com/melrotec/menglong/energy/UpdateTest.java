/*
 * Checks the update flow from the about tab against the server's update feed. check taps the
 * button and waits. Each test swaps server.updateFeed or stops the server to reach a case: up to
 * date, not newer, newer offered, failure, download to the package installer, and retry. Further
 * cases count postponements until the update is forced, and load the contact QR.
 */
package com.melrotec.menglong.energy;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UpdateTest extends AppTestBase {
    /**
     * Announces version 1.1.0 with versionCode 2; other feeds are made from it by text
     * replacement.
     */
    static final String NEWER = "{\"latest\":{\"versionName\":\"1.1.0\",\"versionCode\":2,"
        + "\"url\":\"https://updates.example/energy-1.1.0.apk\",\"notes\":\"修复油价刷新\"}}";

    @Before
    public void openAbout() {
        tap("知道了");
        tap("设置");
        tap("关于");
    }

    private void check() {
        tap("检查更新");
        settle(1000);
    }

    @Test
    public void checkTellsUpToDateOffersANewerVersionOrReportsFailure() {
        check();
        assertEquals("已是最新版本 v1.0.0", ShadowToast.getTextOfLatestToast());
        // versionCode 0 is not newer, so no notice opens.
        server.updateFeed = NEWER.replace("\"versionCode\":2", "\"versionCode\":0");
        check();
        assertNull(a.noticeOverlay);
        server.updateFeed = NEWER;
        check();
        assertTrue(shows("发现新版本 v1.1.0"));
        assertTrue(shows("修复油价刷新"));
        server.stop();
        check();
        assertTrue(a.status.getText().toString().startsWith("检查更新失败"));
    }

    @Test
    public void downloadHandsTheApkToTheInstallerAndAFailureOffersRetry() {
        server.updateFeed = NEWER;
        check();
        tap("立即更新");
        settle(1000);
        // The apk is saved under the files directory, named after versionCode 2, and handed to one
        // installer session.
        assertTrue(new File(a.getFilesDir(), "update-2.apk").length() > 0);
        assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
        // A URL pointing at a missing file makes the download fail.
        server.updateFeed = NEWER.replace("energy-1.1.0.apk", "gone.zip");
        check();
        tap("立即更新");
        settle(1000);
        assertTrue(shows("更新失败"));
        tap("重试");
        assertTrue(shows("发现新版本 v1.1.0"));
    }

    @Test
    public void cancelsAreCountedAndAtTheLimitTheUpdateIsForced() {
        server.updateFeed = NEWER;
        for (int i = 1; i <= 3; i++) {
            check();
            tap("稍后");
            // Each "later" press raises update_cancel_count by one.
            assertEquals(i, a.prefs.getInt("update_cancel_count", 0));
        }
        check();
        // After three postponements the fourth offer has no "later" button.
        assertFalse(shows("稍后"));
        // Neither clicking the overlay nor back dismisses a forced offer, and back still fails
        // while downloading.
        a.noticeOverlay.performClick();
        a.onBackPressed();
        assertNotNull(a.noticeOverlay);
        tap("立即更新");
        assertTrue(a.downloadingUpdate);
        assertTrue(shows("正在下载更新"));
        a.onBackPressed();
        assertNotNull(a.noticeOverlay);
        settle(1000);
        assertTrue(a.getPackageManager().getPackageInstaller().getAllSessions().size() > 0);
        check();
        tap("退出");
        assertTrue(a.isFinishing());
    }

    @Test
    public void acceptingAnOptionalUpdateResetsTheCount() {
        server.updateFeed = NEWER;
        check();
        tap("稍后");
        check();
        tap("立即更新");
        // A default of -1 shows that the count was written as 0 and is not just absent.
        assertEquals(0, a.prefs.getInt("update_cancel_count", -1));
    }

    @Test
    public void contactLoadsTheQrOrSaysItFailed() {
        tap("联系我们");
        settle(1000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertFalse(shows("正在加载二维码"));
        d.dismiss();
        server.stop();
        tap("联系我们");
        settle(1000);
        assertTrue(shows("二维码加载失败，请稍后重试"));
    }
}
