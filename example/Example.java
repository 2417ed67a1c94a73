// The start: does the Unity game's part, as a C# script would, on a Robolectric device.
// Arguments: the service ids to buy; --no-appmart runs it without the AppMart app.
import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.calvetia.plugin.PNUnityPlugin_AppMart;
import jp.calvetia.plugin.PNUnityPlugin_AppMartTest;
import jp.calvetia.service.AppmartInBillingService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Example {
	public static void main(String[] args) {
		// JUnitCore builds its own instance and passes no arguments, so the command line reaches
		// run() through this system property; "gold --no-appmart" is split back there into gold
		// and the flag.
		System.setProperty("example.args", String.join(" ", args));
		Result result = JUnitCore.runClasses(Example.class);
		result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// With no arguments the property is empty, and split gives one empty string, which the
		// next line removes so nothing is bought.
		List<String> ids = new ArrayList<String>(Arrays.asList(System.getProperty("example.args", "").split(" +")));
		ids.remove("");
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		// remove both detects the flag and drops it from the ids; without the install, init()
		// finds no billing service.
		if (!ids.remove("--no-appmart")) AppmartInBillingService.install(RuntimeEnvironment.getApplication());
		PNUnityPlugin_AppMart plugin = new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart", "developer-1",
				"license-1", AppmartInBillingService.publicKey(), "app-1", 1);
		plugin.init();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		for (String id : ids) {
			// Each id waits for one message more than before its Click, for at most 250 rounds of
			// 20 ms, then moves on either way.
			int count = UnityPlayer.messages.size();
			plugin.Click(id);
			PNUnityPlugin_AppMartTest.idleUntil(() -> UnityPlayer.messages.size() > count);
		}
		plugin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		plugin.onDestroy();
	}
}
