// The start (mvn test -Dtest=UnityHost): Unity is not here, so this does the host's part. Android
// starts the manifest's launcher activity, then this makes the calls that a game's script makes and
// prints what each returns and every message that the game receives.
package com.brinetra.ngoalongtruyensgyy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Run on its own, this prints one session as the game sees it; billing stays unpaid, so the
 * purchase ends in USER_CANCELED.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * How many "Unity" messages have been printed so far, so each print shows only the new ones.
     */
    private int received;

    /**
     * Finds the launcher through the manifest's launch intent instead of naming a class; setup()
     * takes the activity through create, start and resume.
     */
    static Activity launch() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        launch();
        // Reads the activity the way a script does; the launched activity stored itself here when
        // it was created.
        MainActivity game = (MainActivity) UnityPlayer.currentActivity;
        game.AddProduct("");
        print("AddProduct", game.productIdList);
        game.InitGooglePlay("player-1");
        print("InitGooglePlay", null);
        game.ShowProduct("[\"en.dqyy.daitan.a.006\",\"en.dqyy.daitan.a.030\"]");
        print("ShowProduct", null);
        game.Purchase("en.dqyy.daitan.a.006", "player-1");
        print("Purchase", null);
        print("GetPurchasesRecord", game.GetPurchasesRecord());
        print("GetPurchasesHistoryRecord", game.GetPurchasesHistoryRecord());
    }

    private void print(String call, Object returned) {
        // Void calls pass null, so no "returns" part is printed.
        System.out.println(call + (returned == null ? "" : " returns " + returned));
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
        for (; received < messages.size(); received++) {
            System.out.println("  the game receives: " + messages.get(received).msg);
        }
    }
}
