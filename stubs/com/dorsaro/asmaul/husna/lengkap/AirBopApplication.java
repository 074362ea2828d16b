package com.dorsaro.asmaul.husna.lengkap;

import android.app.Application;

/**
 * Stand-in for the push-notification service's application base: that service is not part of
 * this build, so the application starts as a plain one.
 */
public class AirBopApplication extends Application {
}
