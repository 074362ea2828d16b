/*
 * Abstract dashboard activity type that adds AdapterView item-click handling, so subclasses must
 * implement onItemClick.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.widget.AdapterView;

@SuppressWarnings("unused")
public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
