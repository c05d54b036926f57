/*
 * Preference fragment whose onCreatePreferences is empty, so it adds no preferences when created.
 */
package com.mivorio.dev516013.app667950;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
    }
}
