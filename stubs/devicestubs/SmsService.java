// Stand-in for the phone's SMS service, the `isms` binder (com.android.internal.telephony.ISms),
// which Robolectric lacks. SmsManager asks it for the preferred SMS subscription (divideMessage
// and the sends); sending itself is recorded by Robolectric's ShadowSmsManager.
package devicestubs;

import android.os.Binder;
import android.os.IBinder;
import com.android.internal.telephony.ISms;

/**
 * Every other ISms call keeps ISms.Default's empty answers, unlike the phone's service.
 */
public class SmsService extends ISms.Default {
	/** The subscription id answered for the default SMS subscription. */
	public static final int SUBSCRIPTION_ID = 1;
	// TelephonyManager links to the service's death, so the service needs a (local) binder.
	private final Binder binder = new Binder();

	@Override
	public IBinder asBinder() { return binder; }

	@Override
	public int getPreferredSmsSubscription() { return SUBSCRIPTION_ID; }
}
