/*
 * Tests RemoteConfigWrapper: Init creates a static RemoteConfig instance, a listener records
 * update callbacks in order, and SetData merges JSON into defaults declared by key. Custom data
 * types merge in place, a second Init switches the URL to staging but keeps the instance, and the
 * game version in the URL is cut at its dash.
 */
package com.eldatec.libs.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callback names in the order they fired, checked as whole lists.
     */
    private final List<String> updates = new ArrayList<>();

    /** A module's config default, as NotificationConfig is one. */
    public static class GameConfig implements RemoteConfigCustomDataType<GameConfig> {
        /**
         * Defaults that the merge leaves in place whenever incoming data has no value for them.
         */
        String mode = "easy";
        Integer lives = 3;

        @Override
        public void mergeData(GameConfig newData) {
            // A null field means the incoming JSON left it out, so the current value stays.
            if (newData.mode != null) mode = newData.mode;
            if (newData.lives != null) lives = newData.lives;
        }
    }

    @After
    public void tearDown() {
        // Clears the static instance, so that each test's Init builds a fresh config rather than
        // reusing one, as the second Init below does.
        RemoteConfigWrapper.instance = null;
    }

    private RemoteConfig initWithListener() {
        AnalyticsWrapper.Init(context);
        RemoteConfigWrapper.Init(context);
        RemoteConfigWrapper.instance.registerListener(new UpdateListener() {
            @Override
            public void onUpdateStarted() {
                updates.add("started");
            }

            @Override
            public void onUpdateUnnecessary() {
                updates.add("unnecessary");
            }

            @Override
            public void onUpdateFailed() {
                updates.add("failed");
            }

            @Override
            public void onUpdateFinished() {
                updates.add("finished");
            }
        });
        return RemoteConfigWrapper.instance;
    }

    @Test
    public void remoteConfigJob() {
        RemoteConfig config = initWithListener();
        // The production URL carries the package as bundle_id and android as platform.
        assertTrue(RemoteConfigUrl.get(), RemoteConfigUrl.get().startsWith("https://rc.remoteconfig.example/config?bundle_id=com.eldatec.libs&platform=android"));

        GameConfig defaults = new GameConfig();
        config.defineDefaultValue("game", defaults);
        config.defineDefaultValue("speed", 1);
        // "game" merges into the default object, "speed" replaces 1 with 2, and "other" has no
        // declared default.
        RemoteConfigWrapper.SetData("{\"game\":{\"mode\":\"hard\"},\"speed\":2,\"other\":true}");

        // SetData reports only "finished", with no "started" before it.
        assertEquals(List.of("finished"), updates);
        // The registered object itself is returned, mutated by mergeData: mode easy → hard.
        assertSame(defaults, config.getData("game"));
        assertEquals("hard", defaults.mode);
        // The merge keeps what the data leaves out
        assertEquals(Integer.valueOf(3), defaults.lives);
        assertEquals(2, config.getData("speed"));

        // A second Init with true keeps the same instance but points the URL at the staging host.
        RemoteConfigWrapper.Init(context, true);
        assertSame(config, RemoteConfigWrapper.instance);
        assertTrue(RemoteConfigUrl.get().startsWith("https://rc-stag.remoteconfig.example/config?"));
    }

    @Test
    public void dataThatIsNotJsonFails() {
        RemoteConfig config = initWithListener();
        config.defineDefaultValue("speed", 1);
        // Neither text that is not JSON nor a JSON array is accepted: each call reports "failed"
        // and the default 1 stays.
        RemoteConfigWrapper.SetData("not json");
        RemoteConfigWrapper.SetData("[1, 2]");
        assertEquals(List.of("failed", "failed"), updates);
        assertEquals(1, config.getData("speed"));
    }

    @Test
    public void gameVersionIsCutAtTheDash() {
        // Edits the package info Robolectric reports, so the URL builder reads this version name
        // and code.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.versionName = "2.4.0-beta";
        info.versionCode = 240;
        String url = RemoteConfigUrl.get(context, null, false);
        // "2.4.0-beta" becomes game_v=2.4.0, and build_n comes from versionCode 240.
        assertTrue(url, url.contains("&build_n=240&game_v=2.4.0&"));
    }
}
