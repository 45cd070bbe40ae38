/*
 * Activity that hosts a single in-app browser fragment, keeping one instance across recreation by
 * saving a reference to it in the instance state and restoring it by the same key.
 */
package com.ixvevo.android.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ixvevo.android.discover.utils.DpsFragmentActivity;
import com.ixvevo.android.discover.webview.InAppBrowserFragment;

public class InAppBrowserActivity extends DpsFragmentActivity {

	private Fragment _fragment = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(2130903042);

        if (savedInstanceState == null) {
        	addFragment();
        } else {
        	// After a restore the saved fragment is reused; a fresh one is added only if none was
        	// saved.
        	_fragment = getSupportFragmentManager().getFragment(savedInstanceState, "browser_fragment");
        	if (_fragment == null)
        		addFragment();
        }
    }
	
	private void addFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		_fragment = new InAppBrowserFragment();
		// Retained so the browser state outlives configuration changes.
		_fragment.setRetainInstance(true);
		transaction.add(2131099662, _fragment, "browser_fragment");
		transaction.commit();		
	} 
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (_fragment != null)
			getSupportFragmentManager().putFragment(outState, "browser_fragment", _fragment);
	}

}
