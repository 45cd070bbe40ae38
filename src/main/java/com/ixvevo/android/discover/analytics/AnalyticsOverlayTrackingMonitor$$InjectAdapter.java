/*
 * Dagger binding for AnalyticsOverlayTrackingMonitor that builds each instance through the
 * no-argument constructor.
 */
package com.ixvevo.android.discover.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {
  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // The third argument, true, marks the binding as a singleton, matching the class's @Singleton
    // annotation.
    super("com.ixvevo.android.discover.analytics.AnalyticsOverlayTrackingMonitor", "members/com.ixvevo.android.discover.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public AnalyticsOverlayTrackingMonitor get() {
    return new AnalyticsOverlayTrackingMonitor();
  }
}
