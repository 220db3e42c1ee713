package com.miratix.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.reflect.TypeToken;
import com.miratix.AppTestSupport;
import com.miratix.entity.SimpleRspStrCache;
import com.miratix.entity.rsp.LoginRsp;
import com.miratix.entity.rsp.SocialPlatformDetail;
import com.miratix.manager.GreenDaoManager;
import com.miratix.manager.ThreadManager;
import com.miratix.request.BaseRsp;
import com.miratix.request.SimpleRspHandler;
import com.miratix.utils.CrashHandler;
import com.miratix.utils.SocialPlatformUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import backend.Store;
import cn.jpush.android.api.JPushInterface;

/** What BaseApplication's start sets going: the catalogue sync, the push binding and the crash handler. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest extends AppTestSupport {

    /** The cache table's rows as the database holds them now (a new session has no cached entities). */
    private static List<SimpleRspStrCache> cacheRows() {
        // loadAll queries the table on every call, so a waitFor that polls this method sees rows
        // written later by the sync.
        return GreenDaoManager.getInstance().getCommonDbSession().getSimpleRspStrCacheDao().loadAll();
    }

    /**
     * The first sync stores the raw catalogue answer, with names such as Instagram, in the row.
     * The test then overwrites that text with an empty list, so only a real rerun can bring the
     * original text back.
     */
    @Test
    public void catalogueSyncRunsAtStartAndEveryThreeMinutesKeepingOneCacheRow() throws Exception {
        waitFor("the sync at start", () -> cacheRows().size() == 1);
        SimpleRspStrCache row = cacheRows().get(0);
        String answer = row.platformsRsp;
        BaseRsp<List<SocialPlatformDetail>> parsed = SimpleRspHandler.parseResponse(answer,
                new TypeToken<List<SocialPlatformDetail>>() {
                }.getType());
        List<String> names = new ArrayList<>();
        for (SocialPlatformDetail platform : parsed.data) {
            names.add(platform.name);
        }
        assertTrue(names.toString(), names.contains("Instagram") && names.contains("Website Link"));

        // the next run, as the timer gives it, updates that row in place
        row.platformsRsp = "{\"code\":\"SUCCESS\",\"data\":[]}";
        // The stub is written to the database as well as to the object. Otherwise the later
        // equality check could pass without any rerun.
        GreenDaoManager.getInstance().getCommonDbSession().getSimpleRspStrCacheDao().update(row);
        List<long[]> schedules = new ArrayList<>();
        // The static timer is swapped by reflection for a subclass that records each schedule
        // call's delay and period and runs the task at once on this thread.
        Field timer = ThreadManager.class.getDeclaredField("sTimer");
        timer.setAccessible(true);
        timer.set(null, new Timer(true) {
            @Override
            public void schedule(TimerTask task, long delay, long period) {
                schedules.add(new long[]{delay, period});
                task.run();
            }
        });
        SocialPlatformUtil.getInstance().startUpdateTask();
        // The first recorded call is {0, 180000}: a run right away, then one every 3 × 60 × 1000
        // ms.
        assertArrayEquals(new long[]{0, 180_000}, schedules.get(0));
        // Polling is still needed because the rewritten answer can land after task.run() returns.
        // A count of 1 with the same id shows the row was updated rather than a second row
        // inserted.
        waitFor("the update", () -> answer.equals(cacheRows().get(0).platformsRsp));
        assertEquals(1, cacheRows().size());
        assertEquals(row.id, cacheRows().get(0).id);
    }

    /**
     * The registration id is read while no session exists. Once the home screen starts with Amy's
     * session, the backend's user gets that id as pushToken and "Android" as pushOs.
     */
    @Test
    public void homeScreenBindsTheRegistrationIdOnce() throws Exception {
        // the start had no session: JPush is up and nothing was bound
        String registrationId = JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
        LoginRsp amy = storedSession("Amy");
        startMain();
        Store.User user = user(amy);
        waitFor("the bind", () -> registrationId.equals(user.pushToken));
        assertEquals("Android", user.pushOs);

        // user is the backend's own record, so clearing pushToken here means only a new bind could
        // set it again. Half a second of answers later it is still null.
        user.pushToken = null;
        startMain();
        settle(500, false);
        assertNull(user.pushToken);
    }

    /**
     * The session is stored before onCreate runs again, so this bind comes from the application
     * start and not from the home screen. The home screen that follows adds no second bind.
     */
    @Test
    public void startWithAStoredSessionBindsThroughThePushService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginRsp ben = storedSession("Ben");
        app.onCreate();
        Store.User user = user(ben);
        waitFor("the bind", () -> JPushInterface.getRegistrationID(app).equals(user.pushToken));

        user.pushToken = null;
        startMain();
        settle(500, false);
        assertNull(user.pushToken);
    }

    /**
     * The collecting lambda becomes the default before onCreate installs the crash handler. join
     * returns only after the worker's uncaught exception has been handled on that thread, so the
     * report already exists when the folder is listed.
     */
    @Test
    public void crashHandlerRecordsAnUncaughtExceptionAndHandsItOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            app.onCreate();
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom");
            }, "worker");
            worker.start();
            worker.join();
            File[] reports = new File(app.getFilesDir(), "crash").listFiles();
            assertEquals(1, reports.length);
            String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
            assertTrue(report, report.contains("thread: worker") && report.contains("IllegalStateException: boom"));
            assertEquals("boom", handedOn.get(0).getMessage());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().initCrashHandler(app);
        }
    }
}
