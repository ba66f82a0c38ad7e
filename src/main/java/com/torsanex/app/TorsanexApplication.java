/*
 * Builds one TunnelController, QuotaMonitor and ApkUpdateManager when the process starts and hands
 * them out through getters, so callers holding this Application share the same instances. It then
 * calls the schedule methods of RoutingCatalogSync and OwnerReserveBootstrap.
 */
package com.torsanex.app;

import android.app.Application;

import com.torsanex.app.connection.TunnelController;
import com.torsanex.app.enrollment.QuotaMonitor;
import com.torsanex.app.enrollment.RoutingCatalogSync;
import com.torsanex.app.owner.OwnerReserveBootstrap;
import com.torsanex.app.update.ApkUpdateManager;

public final class TorsanexApplication extends Application {
    private TunnelController tunnelController;
    private QuotaMonitor quotaMonitor;
    private ApkUpdateManager apkUpdateManager;

    @Override
    public void onCreate() {
        super.onCreate();
        tunnelController = new TunnelController(this);
        quotaMonitor = new QuotaMonitor(this);
        apkUpdateManager = new ApkUpdateManager(this);
        // Runs after the three fields are set. Until onCreate runs, every getter returns null.
        RoutingCatalogSync.schedule(this);
        OwnerReserveBootstrap.schedule(this);
    }

    public TunnelController getTunnelController() {
        return tunnelController;
    }

    public QuotaMonitor getQuotaMonitor() {
        return quotaMonitor;
    }

    public ApkUpdateManager getApkUpdateManager() {
        return apkUpdateManager;
    }
}
