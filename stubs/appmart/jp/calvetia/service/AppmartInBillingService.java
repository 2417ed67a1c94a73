// Stand-in for AppMart's billing service, another app on the phone: not rebuilt, and never in the plug-in's jar.
// It decrypts the purchase data with its own RSA key, gives a payment screen that only broadcasts the payment
// result, and answers unpaid unless a test sets paid.
package jp.calvetia.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.UUID;

import javax.crypto.Cipher;

import org.robolectric.Robolectric;

public class AppmartInBillingService extends Service {
	private static final KeyPair KEYS = newKeyPair();
	public static boolean paid = false;

	private static KeyPair newKeyPair() {
		try {
			return KeyPairGenerator.getInstance("RSA").generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String publicKey() {
		return Base64.encodeToString(KEYS.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	/** Puts this service on the Robolectric device, where the plug-in's init() finds and binds it. */
	public static void install(Application app) {
		ComponentName name = new ComponentName("jp.calvetia", AppmartInBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
		IBinder binder = Robolectric.setupService(AppmartInBillingService.class).onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, binder);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AppmartInBillingInterface.Stub() {
			public Bundle prepareForBillingService(String appId, String encryptedData) {
				Bundle result = new Bundle();
				try {
					Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
					cipher.init(Cipher.DECRYPT_MODE, KEYS.getPrivate());
					String data = new String(cipher.doFinal(Base64.decode(encryptedData, Base64.DEFAULT)));
					if (data.split("&", -1).length != 3) throw new IllegalArgumentException("not serviceId&developerId&licenseKey");
				} catch (Exception e) {
					result.putInt("resultCode", 0);
					return result;
				}
				String resultKey = UUID.randomUUID().toString();
				Intent payment = new Intent("appmart_broadcast_return_service_payment")
						.putExtra("appmart_service_trns_id", UUID.randomUUID().toString())
						.putExtra("appmart_result_key", resultKey);
				result.putInt("resultCode", 1);
				result.putString("resultKey", resultKey);
				result.putParcelable("appmart_pending_intent", PendingIntent.getBroadcast(AppmartInBillingService.this, 0,
						payment, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				return result;
			}

			public int confirmFinishedTransaction(String transactionId, String serviceId, String developerId) {
				return paid ? 1 : 0;
			}
		};
	}
}
