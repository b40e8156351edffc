/*
 * Shows a confirm/cancel prompt for deleting one saved account and reports the choice to another
 * fragment. The caller fills the shared instance through setIndexPosInfo and setBackFragment
 * before showing it. Both buttons then call that fragment's onUpdate and close this prompt through
 * RaldeVelUtils.closeFragment. Confirm first calls RemoveAccountPwd with the stored index and
 * type, then passes the stored account text to onUpdate. Cancel passes an empty string, which
 * DodAccountLoginFragment.onUpdate answers by reopening its account list.
 */
package com.galrodex.raldevel.view.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

public class DodAccountDeleteFragment extends DodLoginBaseFragment {

    /**
     * Single shared instance, so the index, type, info and back fragment stay from the previous
     * request until the setters run again.
     */
    private static DodAccountDeleteFragment doddeleteFragment;
    public static DodAccountDeleteFragment newInstanec(){
        if(doddeleteFragment==null){
            doddeleteFragment = new DodAccountDeleteFragment();
        }
        return doddeleteFragment;
    }

    private TextView mCloseCancelBtn;
    private TextView mCloseSubmitBtn;
    /**
     * Null until setBackFragment is called; while it is null, both buttons only close the prompt.
     */
    private DodLoginBaseFragment mFragment;
    private int mindex;
    private int mtype;
    private String mInfo;

    public void setIndexPosInfo(int index,int type,String info) {
        this.mtype = type;
        this.mindex = index;
        this.mInfo = info;
    }
    public void setBackFragment(DodLoginBaseFragment fragment){
        mFragment=fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);//保存当前操作数据
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext,"dod_account_delete_tips_layout"), null);
        init();
        return mView;
    }

    private void init(){
        mCloseSubmitBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"tips_confirm"));
        mCloseSubmitBtn.setOnClickListener(this);
        mCloseCancelBtn = (TextView) mView.findViewById(ResourceUtils.getId(mContext,"tips_cancel"));
        mCloseCancelBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v ==mCloseSubmitBtn){
            if(mFragment!=null){
                // RemoveAccountPwd runs before onUpdate, so the callback always comes after the
                // removal call.
                mFragment.RemoveAccountPwd(mindex,mtype);
                mFragment.onUpdate(mInfo);
            }
            RaldeVelUtils.closeFragment(this,getFragmentManager());
        }else if(v==mCloseCancelBtn){
            if(mFragment!=null) {
                mFragment.onUpdate("");
            }
            RaldeVelUtils.closeFragment(this,getFragmentManager());
        }
    }
}
