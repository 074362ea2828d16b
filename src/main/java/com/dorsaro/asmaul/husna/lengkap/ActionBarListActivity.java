/*
 * Abstract activity type that adds AdapterView item-click handling, so subclasses must implement
 * onItemClick.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.widget.AdapterView;

@SuppressWarnings("unused")
public abstract class ActionBarListActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
}
