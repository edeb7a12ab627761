package com.lordelor.kpopidol;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
