/*
 * A lazily created singleton: INSTANCE is built once, when Holder is first initialised.
 */
package com.dorsaro.asmaul.husna.lengkap;

/**
 * Startup singleton; the holder class creates it on first use.
 */
final class StartupRegistry {

    static final class Holder {
        static final StartupRegistry INSTANCE = new StartupRegistry();
    }
}
