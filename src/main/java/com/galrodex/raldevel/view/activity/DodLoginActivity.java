/*
 * Hosts the login flow. On creation it records itself statically and with DodCache, calls
 * DodUserManager.loginInit and goes full screen. It then shows a DodQuickLoginFragment in
 * rl_login_root, with the mask view handed to it. An open counter is kept in shared preferences
 * under DodLoginOpen: it is read at the end of onCreate, incremented, reported and saved in
 * onResume, and zeroed in onPause. Back handling depends on which tagged fragment is present. A
 * visible account-login fragment finishes the activity. With the account center present, overlays
 * are closed in the same order as DodAccountActivity.
 */
package com.galrodex.raldevel.view.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.galrodex.raldevel.api.DodUserManager;
import com.galrodex.raldevel.util.DodCache;
import com.galrodex.raldevel.util.RaldeVelLogger;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;
import com.galrodex.raldevel.view.fragment.DodAccountCenterFragment;
import com.galrodex.raldevel.view.fragment.DodAccountLoginFragment;
import com.galrodex.raldevel.view.fragment.DodAccountRealNameFragment;
import com.galrodex.raldevel.view.fragment.DodEmailBindFragment;
import com.galrodex.raldevel.view.fragment.DodMobileSetPasswordFragment;
import com.galrodex.raldevel.view.fragment.DodQuickLoginFragment;

public class DodLoginActivity extends Activity{
	
	private static DodLoginActivity dodLoginActivity = null;
	private FragmentManager mFragmentManager;
	/**
	 * In-memory copy of the DodLoginOpen count; loaded in onCreate, before the system calls
	 * onResume.
	 */
	private int countIn;
	private final String KEY = "DodLoginOpen";
	public static Activity getDodLoginActivity(){
		// null until the system has created the activity: one built here would be unattached
		return dodLoginActivity;
	}
	private View mask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);	
		Log.i("RaldeVel", this.getClass().getSimpleName()+" onCreate");
		dodLoginActivity = this;
		DodCache.getInstance().addActivityRef(this);
		DodUserManager.getInstance().loginInit();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceUtils.getLayoutId(DodLoginActivity.this,"dod_login_layout"));
		// True here and false in DodAccountActivity; it is set before init adds the first
		// fragment.
		RaldeVelUtils.setFragemntType(true);
		init(savedInstanceState);
		// Read after init, so the stored value is in place before the first onResume increments
		// it.
		countIn = DodCache.getInstance().getDodSharedPreferences().getInt(KEY, 0);
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Example: with 0 stored, the first onResume reports 1 and saves 1; onPause then saves 0,
		// so the next onResume again reports 1.
		countIn++;
		RaldeVelLogger.d("RaldeVel", "KEY: " + KEY + " dataReportNum:" + countIn);
		DodUserManager.getInstance().dataReport(KEY, countIn);
		// 保存
		DodCache.getInstance().SaveDataToSP(KEY, countIn);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// 保存
		countIn = 0;
		DodCache.getInstance().SaveDataToSP(KEY, countIn);
	}
	

	@Override
	protected void onDestroy() {
		RaldeVelUtils.hideProgressDialog();		
		super.onDestroy();
	}
	
	private void init(Bundle savedInstanceState) {
		mask = DodLoginActivity.this.findViewById(ResourceUtils.getId(DodLoginActivity.this, "mask"));
    	DodQuickLoginFragment loginfragment = new DodQuickLoginFragment();
    	loginfragment.SetMask(mask);
    	toFragement(loginfragment, DodQuickLoginFragment.class.getName());
	}

	/**
	 * Same show-or-replace logic as DodAccountActivity, but it targets rl_login_root.
	 * mFragmentManager is assigned here, so onBackPressed depends on init having run.
	 */
	private void toFragement(Fragment fragment, String tag) {
        mFragmentManager = getFragmentManager();
        Fragment found = mFragmentManager.findFragmentByTag(tag);
        if (found != null) {
            mFragmentManager.beginTransaction().show(found).commit();
        } else {
            mFragmentManager.beginTransaction().replace(ResourceUtils.getId(DodLoginActivity.this, "rl_login_root"), fragment, tag).commit();
        }
    }
    
    /**
     * Does nothing when neither an account-login nor an account-center fragment is tagged, so back
     * is ignored while only the quick-login fragment is shown.
     */
    @Override
    public void onBackPressed() {
    	// With an account-login fragment present, back finishes only when that fragment is not
    	// hidden. When it is hidden the press does nothing, and the account-center branch is not
    	// tried.
    	if(mFragmentManager.findFragmentByTag(DodAccountLoginFragment.class.getName()) != null){
		    if(!mFragmentManager.findFragmentByTag(DodAccountLoginFragment.class.getName()).isHidden()){
		        finish();
		    }
    	}else if(mFragmentManager.findFragmentByTag(DodAccountCenterFragment.class.getName()) != null){
    		// Reached only when no account-login fragment exists. The mask is hidden and one
    		// overlay is closed per press.
    		mask.setVisibility(View.INVISIBLE);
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
        	
        	// No overlay remains above the account center, so the activity finishes.
        	finish();
    	}
    }
}
