package com.dorsaro.asmaul.husna.lengkap;

/**
 * Base of the app's dashboard screens.
 */
public abstract class DashboardActivity extends AndromoActivity {
}
