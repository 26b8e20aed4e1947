/*
 * Fills LanravoControlCenter's @Inject fields from one Provider per field, captured by the
 * constructor or by create. injectMembers writes each field through its static inject setter.
 * currentActivity receives the Provider itself, so each later get() resolves the activity at that
 * moment. The other seven fields call get() once, fixing those objects at injection time. Each
 * setter assigns one package-private field directly, which is why those fields are not private in
 * LanravoControlCenter.
 */
package com.lanravo;

import android.app.Activity;

import com.lanravo.report.ReportScoreManager;
import com.lanravo.api.LanravoApi;
import com.lanravo.react.LanravoReactNativeController;
import com.lanravo.storage.PreferencesManager;
import com.lanravo.util.DeviceUtils;
import com.lanravo.util.IntegrationVerification;
import com.lanravo.util.deeplink.DeepLinkUtil;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class LanravoControlCenter_MembersInjector implements MembersInjector<LanravoControlCenter> {

  private final Provider<Activity> activityProvider;
  private final Provider<IntegrationVerification> integrationProvider;
  private final Provider<LanravoReactNativeController> reactControllerProvider;
  private final Provider<PreferencesManager.LanravoManager> lanravoPreferencesProvider;
  private final Provider<DeviceUtils> deviceUtilsProvider;
  private final Provider<ReportScoreManager> reportScoreManagerProvider;
  private final Provider<LanravoApi> lanravoApiProvider;
  private final Provider<DeepLinkUtil> deepLinkUtilProvider;

  /**
   * Stores the eight providers unchanged; no get() call happens until injectMembers.
   */
  public LanravoControlCenter_MembersInjector(Provider<Activity> activityProvider,
      Provider<IntegrationVerification> integrationProvider,
      Provider<LanravoReactNativeController> reactControllerProvider,
      Provider<PreferencesManager.LanravoManager> lanravoPreferencesProvider,
      Provider<DeviceUtils> deviceUtilsProvider, Provider<ReportScoreManager> reportScoreManagerProvider,
      Provider<LanravoApi> lanravoApiProvider, Provider<DeepLinkUtil> deepLinkUtilProvider) {
    this.activityProvider = activityProvider;
    this.integrationProvider = integrationProvider;
    this.reactControllerProvider = reactControllerProvider;
    this.lanravoPreferencesProvider = lanravoPreferencesProvider;
    this.deviceUtilsProvider = deviceUtilsProvider;
    this.reportScoreManagerProvider = reportScoreManagerProvider;
    this.lanravoApiProvider = lanravoApiProvider;
    this.deepLinkUtilProvider = deepLinkUtilProvider;
  }

  public static MembersInjector<LanravoControlCenter> create(Provider<Activity> activityProvider,
      Provider<IntegrationVerification> integrationProvider,
      Provider<LanravoReactNativeController> reactControllerProvider,
      Provider<PreferencesManager.LanravoManager> lanravoPreferencesProvider,
      Provider<DeviceUtils> deviceUtilsProvider, Provider<ReportScoreManager> reportScoreManagerProvider,
      Provider<LanravoApi> lanravoApiProvider, Provider<DeepLinkUtil> deepLinkUtilProvider) {
    return new LanravoControlCenter_MembersInjector(activityProvider,
        integrationProvider,
        reactControllerProvider,
        lanravoPreferencesProvider,
        deviceUtilsProvider, reportScoreManagerProvider, lanravoApiProvider, deepLinkUtilProvider);
  }

  public static void injectCurrentActivity(LanravoControlCenter instance, Provider<Activity> activity) {
    // Stores the Provider rather than an Activity, so LanravoControlCenter must call get() and
    // allow for a null result.
    instance.currentActivity = activity;
  }

  public static void injectDeepLinkUtil(LanravoControlCenter instance, DeepLinkUtil deepLinkUtil) {
    instance.deepLinkUtil = deepLinkUtil;
  }

  public static void injectDeviceUtils(LanravoControlCenter instance, DeviceUtils deviceUtils) {
    instance.deviceUtils = deviceUtils;
  }

  public static void injectIntegrationVerification(LanravoControlCenter instance, IntegrationVerification integration) {
    instance.integrationVerification = integration;
  }

  public static void injectReactController(LanravoControlCenter instance, LanravoReactNativeController reactController) {
    instance.reactController = reactController;
  }

  public static void injectReportScoreManager(LanravoControlCenter instance, ReportScoreManager reportScoreManager) {
    instance.reportScoreManager = reportScoreManager;
  }

  public static void injectLanravoApi(LanravoControlCenter instance, LanravoApi lanravoApi) {
    instance.lanravoApi = lanravoApi;
  }

  public static void injectLanravoPreferences(LanravoControlCenter instance,
      PreferencesManager.LanravoManager lanravoPreferences) {
    instance.lanravoPreferences = lanravoPreferences;
  }

  @Override
  public void injectMembers(LanravoControlCenter instance) {
    // Writes the fields in a fixed order, but no setter reads another field, so the order has no
    // effect on the result.
    injectCurrentActivity(instance, activityProvider);
    // Resolves each dependency once per injectMembers call; repeating injection may replace the
    // objects, depending on how the providers are scoped.
    injectIntegrationVerification(instance, integrationProvider.get());
    injectReactController(instance, reactControllerProvider.get());
    injectLanravoPreferences(instance, lanravoPreferencesProvider.get());
    injectDeviceUtils(instance, deviceUtilsProvider.get());
    injectReportScoreManager(instance, reportScoreManagerProvider.get());
    injectLanravoApi(instance, lanravoApiProvider.get());
    injectDeepLinkUtil(instance, deepLinkUtilProvider.get());
  }
}
