package com.sytelor.cinema.tv;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/** Runs a test on the phone build: its manifest and the resources aapt packed under com.sytelor.cinema.mobile. */
public class MobileTestRunner extends RobolectricTestRunner {
  public MobileTestRunner(Class<?> test) throws InitializationError { super(test); }

  @Override protected Properties getBuildSystemApiProperties() {
    Properties properties = new Properties(); properties.putAll(super.getBuildSystemApiProperties());
    // Both replacements depend on these path fragments. If "resources.ap_" or "src/main/" is not
    // found, the value stays unchanged and the tests run on the main build.
    properties.setProperty("android_resource_apk", properties.getProperty("android_resource_apk").replace("resources.ap_", "mobile.ap_"));
    properties.setProperty("android_merged_manifest", properties.getProperty("android_merged_manifest").replace("src/main/", "src/mobile/"));
    return properties;
  }
}
