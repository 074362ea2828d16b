package com.dorsaro.asmaul.husna.lengkap;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

@SuppressWarnings("unused")
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Empty override of the abstract onCreatePreferences, so this fragment adds nothing itself.
     */
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
