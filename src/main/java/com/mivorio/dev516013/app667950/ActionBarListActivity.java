package com.mivorio.dev516013.app667950;

import android.widget.AdapterView;

/**
 * Abstract base that only adds item-click handling to MivorioActivity.
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
