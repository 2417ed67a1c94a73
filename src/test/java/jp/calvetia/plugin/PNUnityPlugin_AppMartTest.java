/*
 * Checks PNUnityPlugin_AppMart on a Robolectric device. Each test builds a plug-in, drives init,
 * Click, onKeyDown or onDestroy, and judges the result by the strings in UnityPlayer.messages, by
 * the shadow application's bound services and receivers, and by the static APPMART_SERVICE_ID.
 * Those values and AppmartInBillingService.paid are static and outlive a test, so setUp resets
 * them every time. connected() gives a plug-in whose billing service is already bound, and
 * idleUntil polls while purchase work finishes; Example reuses idleUntil, so it stays public and
 * static.
 */
package jp.calvetia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

import jp.calvetia.service.AppmartInBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PNUnityPlugin_AppMartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		UnityPlayer.messages.clear();
		// The plug-in's constructor takes UnityPlayer.currentActivity, as the first test checks,
		// so this must be set before any plug-in is built.
		UnityPlayer.currentActivity = Robolectric.setupActivity(Activity.class);
		PNUnityPlugin_AppMart.APPMART_SERVICE_ID = "";
		AppmartInBillingService.paid = false;
	}

	private PNUnityPlugin_AppMart plugin(String publicKey, int debug) {
		// A debug of 1 makes init() log under the tag "unity AppMart"; 0 keeps that tag silent.
		return new PNUnityPlugin_AppMart("shop", "RecievedResultAppMart", "developer-1", "license-1", publicKey, "app-1", debug);
	}

	private PNUnityPlugin_AppMart connected(String publicKey) {
		// The install must come before init(), which looks for the service; without it init()
		// sends "Error Not AppMart" instead of binding.
		AppmartInBillingService.install(app);
		PNUnityPlugin_AppMart plugin = plugin(publicKey, 0);
		plugin.init();
		// Draining the main looper lets the bind that init() started complete before the caller
		// clicks.
		shadowOf(Looper.getMainLooper()).idle();
		return plugin;
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 250 rounds of 20 ms, about five seconds, without failing, so every caller
		// asserts the outcome itself; the sleep gives time to work not posted to the main looper.
		for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private static String otherPublicKey(KeyPair keys) {
		// DEFAULT wraps the Base64 text with line breaks, unlike the service's NO_WRAP key, so
		// these tests also hand the plug-in a key that contains line breaks.
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
	}

	@Test
	public void setUpTakesUnitysActivityAndLogsOnlyInDebug() {
		PNUnityPlugin_AppMart plugin = plugin("", 1);
		assertSame(UnityPlayer.currentActivity, plugin.mActivity);
		plugin.init();
		assertFalse(ShadowLog.getLogsForTag("unity AppMart").isEmpty());
		ShadowLog.clear();
		plugin("", 0).init();
		assertTrue(ShadowLog.getLogsForTag("unity AppMart").isEmpty());
	}

	@Test
	public void initWithoutAppMartTellsTheGameAndWithItBindsTheService() {
		plugin("", 0).init();
		assertEquals(List.of("Error Not AppMart"), UnityPlayer.messages);
		connected(AppmartInBillingService.publicKey());
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// A successful bind adds no message, so the count stays at the single error from the first
		// plug-in.
		assertEquals(1, UnityPlayer.messages.size());
	}

	@Test
	public void purchaseSendsErrorWhenUnpaidAndTheServiceIdWhenPaid() throws Exception {
		PNUnityPlugin_AppMart plugin = connected(AppmartInBillingService.publicKey());
		plugin.Click("gold");
		// IsResultReturn is set as soon as a purchase starts and is false again once the paid
		// result has arrived, as the final assertion shows.
		assertTrue(plugin.IsResultReturn);
		idleUntil(() -> UnityPlayer.messages.size() == 1);
		AppmartInBillingService.paid = true;
		plugin.Click("silver");
		idleUntil(() -> UnityPlayer.messages.size() == 2);
		// An unpaid confirmation reaches the game as "Error", a paid one as the bought service id.
		assertEquals(List.of("Error", "silver"), UnityPlayer.messages);
		assertFalse(plugin.IsResultReturn);
	}

	@Test
	public void clickBeforeConnectingBuysOnceConnected() throws Exception {
		AppmartInBillingService.paid = true;
		AppmartInBillingService.install(app);
		// This plug-in never had init() called, yet the purchase still completes once the service
		// is reachable.
		plugin(AppmartInBillingService.publicKey(), 0).Click("gold");
		idleUntil(() -> !UnityPlayer.messages.isEmpty());
		assertEquals(List.of("gold"), UnityPlayer.messages);
	}

	@Test
	public void paymentResultWithAnotherResultKeyIsIgnored() throws Exception {
		connected(AppmartInBillingService.publicKey());
		// A result broadcast whose result key the service never issued must produce no message;
		// the 300 ms sleep gives a wrongly accepted one time to appear.
		app.sendBroadcast(new Intent(PNUnityPlugin_AppMart.BROADCAST).putExtra(PNUnityPlugin_AppMart.APPMART_RESULT_KEY, "another"));
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(300);
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void purchaseTheServiceCannotDecryptIsDropped() throws Exception {
		// The service decrypts only with its own private key, so data encrypted for this fresh key
		// fails there, and the game receives nothing.
		PNUnityPlugin_AppMart plugin = connected(otherPublicKey(KeyPairGenerator.getInstance("RSA").generateKeyPair()));
		plugin.Click("gold");
		idleUntil(() -> "".equals(PNUnityPlugin_AppMart.APPMART_SERVICE_ID));
		assertEquals("", PNUnityPlugin_AppMart.APPMART_SERVICE_ID);
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void backButtonSendsErrorAndOtherKeysAreNotTaken() {
		PNUnityPlugin_AppMart plugin = plugin("", 0);
		// Back is consumed and reported as "Error"; any other key returns false and sends nothing.
		assertTrue(plugin.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(plugin.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(List.of("Error"), UnityPlayer.messages);
	}

	@Test
	public void shutDownUnbindsTheServiceAndUnregistersTheReceiver() {
		connected(AppmartInBillingService.publicKey()).onDestroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(PNUnityPlugin_AppMart.BROADCAST)).isEmpty());
	}

	@Test
	public void encryptedDataDecryptsWithTheMatchingPrivateKeyAndABadKeyGivesNothing() throws Exception {
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		PNUnityPlugin_AppMart plugin = plugin("", 0);
		String data = plugin.createEncryptedData("gold", "developer-1", "license-1", otherPublicKey(keys));
		// The encrypted data must be a single Base64 line with no breaks.
		assertFalse(data.contains("\n"));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
		// The plain text is the service id, developer id and license key joined by "&", the three
		// fields the service checks for.
		assertEquals("gold&developer-1&license-1", new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT))));
		// A public key that cannot be parsed yields an empty string rather than an exception.
		assertEquals("", plugin.createEncryptedData("gold", "developer-1", "license-1", "not a key"));
	}
}
