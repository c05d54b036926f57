/*
 * Abstract DashboardActivity whose subclasses must also handle list item clicks.
 */
package com.mivorio.dev516013.app667950;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {

}
