/*
 * Hosts the account-center screen. On creation it stores itself in a static slot, registers with
 * DodCache and goes full screen. It then inflates dod_account_layout and shows a
 * DodAccountCenterFragment in rl_account_root, with the mask view handed to it. Each back press
 * closes the first fragment found by its class-name tag, checking email-bind, then real-name, then
 * mobile-password. The activity finishes only when none of those is present. Both mask and
 * mFragmentManager are set during onCreate, so onBackPressed depends on onCreate having completed.
 */
package com.galrodex.raldevel.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galrodex.raldevel.util.DodCache;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.fragment.DodAccountCenterFragment;
import com.galrodex.raldevel.view.fragment.DodAccountRealNameFragment;
import com.galrodex.raldevel.view.fragment.DodEmailBindFragment;
import com.galrodex.raldevel.view.fragment.DodMobileSetPasswordFragment;

public class DodAccountActivity extends Activity {
	/**
	 * Overwritten by each new instance in onCreate, so getDodAccountActivity returns the most
	 * recently created one.
	 */
	private static DodAccountActivity dodAccountActivity = null;
	private FragmentManager mFragmentManager;
	private View mask;
	public static Activity getDodAccountActivity(){
		// null until the system has created the activity: one built here would be unattached
		return dodAccountActivity;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		Log.i("RaldeVel", this.getClass().getSimpleName()+" onCreate");
		dodAccountActivity = this;
		DodCache.getInstance().addActivityRef(this);
		// Passes false, where DodLoginActivity passes true; the flag holds whatever the most
		// recent onCreate of either activity set.
		RaldeVelUtils.setFragemntType(false);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The layout is looked up by name at runtime through ResourceUtils, so a missing or
		// renamed layout fails only when this line runs.
		setContentView(ResourceUtils.getLayoutId(DodAccountActivity.this, "dod_account_layout"));
		
		init(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
	}


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() {
		// Dismisses the progress dialog kept by RaldeVelUtils before super.onDestroy tears the
		// window down.
		RaldeVelUtils.hideProgressDialog();	
		super.onDestroy();
	}
	
	private void init(Bundle savedInstanceState) {
		// Must run after setContentView, because findViewById searches only the layout inflated
		// there.
		mask = DodAccountActivity.this.findViewById(ResourceUtils.getId(DodAccountActivity.this, "mask"));
    	DodAccountCenterFragment dodAccountCenterFragment = new DodAccountCenterFragment();
    	dodAccountCenterFragment.SetMask(mask);
    	dodAccountCenterFragment.setShowQuit(true);
    	toFragement(dodAccountCenterFragment, DodAccountCenterFragment.class.getName());
	}

    /**
     * Shows an already added fragment with the same tag instead of adding a second one; otherwise
     * it replaces whatever sits in rl_account_root. Tags are class names, so at most one fragment
     * per class is added through here. mFragmentManager is first assigned in this method, so
     * onBackPressed relies on init having called it.
     */
    private void toFragement(Fragment fragment, String tag) {
        mFragmentManager = getFragmentManager();
        Fragment found = mFragmentManager.findFragmentByTag(tag);
        if (found != null) {
            mFragmentManager.beginTransaction().show(found).commit();
        } else {
            mFragmentManager.beginTransaction().replace(ResourceUtils.getId(DodAccountActivity.this, "rl_account_root"), fragment, tag).commit();
        }
    }
    
    @Override
    public void onBackPressed() {
    	// The mask is hidden on every back press, before deciding what to close.
    	mask.setVisibility(View.INVISIBLE);
    	// Checked in a fixed order: email bind, real name, mobile password. Only the first match
    	// is closed, so each press removes one overlay.
    	Fragment fragment = mFragmentManager.findFragmentByTag(DodEmailBindFragment.class.getName());
    	if(fragment != null){
    		RaldeVelUtils.closeFragment(fragment, getFragmentManager());
    		return;
    	}
    	
    	fragment = mFragmentManager.findFragmentByTag(DodAccountRealNameFragment.class.getName());
    	if(fragment != null){
    		RaldeVelUtils.closeFragment(fragment, getFragmentManager());
    		return;
    	}
    	
    	fragment = mFragmentManager.findFragmentByTag(DodMobileSetPasswordFragment.class.getName());
    	if(fragment != null){
    		RaldeVelUtils.closeFragment(fragment, getFragmentManager());
    		return;
    	}
    	
    	// No overlay fragment remains, so back leaves the account screen.
    	finish();
    }

}
