/*
 * A lazily created singleton: the JVM builds INSTANCE when Holder is first used.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Startup singleton; the holder class creates it on first use.
 */
final class StartupManager {

    static final class Holder {
        static final StartupManager INSTANCE = new StartupManager();
    }
}
