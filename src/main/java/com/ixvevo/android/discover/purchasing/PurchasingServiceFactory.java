/*
 * Chooses and caches the PurchasingService for the marketplace that SettingsService reports, with
 * the settings and logging services supplied by field injection.
 */
package com.ixvevo.android.discover.purchasing;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.Marketplace;
import com.ixvevo.android.discover.logging.LoggingService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PurchasingServiceFactory {

    @Inject
    LoggingService _loggingService;

    @Inject
    SettingsService _settingsService;

    @Inject
    public PurchasingServiceFactory() {
        //Intentionally blank
    }

    /**
     * Created lazily on the first call to getPurchasingService and reused afterwards, always under
     * that method's lock.
     */
    private PurchasingService enabledPurchasingService = null;

    /**
     * Returns the appropriate implementation of the PurchasingService
     * based on the marketplace that the app is running on.
     *
     * @return appropriate implementation of the PurchasingService
     */
    public synchronized PurchasingService getPurchasingService() {
        // Synchronization makes concurrent first callers share one instance. On any marketplace
        // other than GOOGLE or AMAZON nothing is assigned, so null is returned and the choice is
        // made again on the next call.
        if (enabledPurchasingService == null) {
            if (_settingsService.getMarketplace() == Marketplace.GOOGLE) {
                DpsLog.i(DpsLogCategory.PURCHASING, "GooglePurchasingService registered");
                enabledPurchasingService = new GooglePurchasingService(_loggingService);
            } else if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
                DpsLog.i(DpsLogCategory.PURCHASING, "AmazonPurchasingService registered");
                enabledPurchasingService = new AmazonPurchasingService(new AmazonPurchasingManager());
            }
        }

        return enabledPurchasingService;
    }
}
