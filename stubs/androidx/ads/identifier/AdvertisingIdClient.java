// Stand-in for androidx.ads:ads-identifier's AdvertisingIdClient (not served on Maven Central).
// A provider is an app on the device with a service for PROVIDER_ACTION; the stand-in hands out a
// new random id from it, with the limit flag off.
package androidx.ads.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

public final class AdvertisingIdClient {
    public static final String PROVIDER_ACTION = "androidx.ads.identifier.provider.GET_AD_ID";

    private AdvertisingIdClient() {}

    public static boolean isAdvertisingIdProviderAvailable(Context context) {
        return !providers(context).isEmpty();
    }

    public static ListenableFuture<AdvertisingIdInfo> getAdvertisingIdInfo(Context context) {
        List<ResolveInfo> providers = providers(context);
        if (providers.isEmpty()) {
            return Futures.immediateFailedFuture(new IOException("No Advertising ID Provider available."));
        }
        String packageName = providers.get(0).serviceInfo.packageName;
        // The future is already done when returned; the library's completes later, after the
        // provider's service is bound and answers.
        return Futures.immediateFuture(new AdvertisingIdInfo(UUID.randomUUID().toString(), packageName, false));
    }

    private static List<ResolveInfo> providers(Context context) {
        return context.getPackageManager().queryIntentServices(new Intent(PROVIDER_ACTION), 0);
    }
}
