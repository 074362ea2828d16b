package com.dorsaro.asmaul.husna.lengkap;

import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("unused")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of the abstract a(), so this fragment adds nothing itself.
     */
    @Override
    public final void a() {
    }
}
