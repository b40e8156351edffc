/*
 * Shows a help web page inside the login flow and returns to a chosen earlier screen when closed.
 * onCreateView inflates the layout, and init wires the back and close buttons, enables JavaScript
 * with an object exposed to pages as android, and loads DodCoreConfig.HelpUrl into the WebView.
 * The back button walks the page history first and calls close only once the WebView cannot go
 * back. close builds a new fragment from the class stored by setBackFragment; that field is static
 * and so shared by every instance, and finish is used if building or switching fails.
 */
package com.galrodex.raldevel.view.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.galrodex.raldevel.api.DodCoreConfig;
import com.galrodex.raldevel.util.RaldeVelLogger;
import com.galrodex.raldevel.util.RaldeVelUtils;
import com.galrodex.raldevel.util.ResourceUtils;

@SuppressLint("JavascriptInterface")
public class DodLoginHelpFragment extends DodLoginBaseFragment
{
    // 主视图
    private View mView;
    // 关闭按钮
    private RelativeLayout mCloserl;
    // 返回按钮
    private LinearLayout mBackll;
    // 网站浏览
    private WebView mWebView;
    // 返回上级菜单的类型， 不能有匿名，内部类
    private static Class<?> mBackFragment;
    // 单例
    private static DodLoginHelpFragment dodLoginHelpFragment;
    /**
     * Returns one shared instance kept in a static field; the first call creates it and later
     * calls return the same object, so its fields persist between visits.
     */
    public static  DodLoginHelpFragment newInstanec()
    {
        if(dodLoginHelpFragment == null)
        {
            dodLoginHelpFragment = new DodLoginHelpFragment();
        }
        return dodLoginHelpFragment;
    }

    public DodLoginHelpFragment()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 切换到其他界面的时候保留这个界面的信息
        setRetainInstance(true);
    }

    /**
     * 创建界面
     * @param inflater 界面装载对象
     * @param container 界面容器
     * @param savedInstanceState 现场存档
     * @return 界面对象
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // mView must be set before init, because init looks up every child view through it; the
        // null parent means no container layout params are applied here.
        mView = LayoutInflater.from(mContext).inflate(ResourceUtils.getLayoutId(mContext, "dod_login_help_layout"),null);
        init();
        return mView;
    }

    /**
     * 初始化视图内容
     */
    private void init()
    {
        // 返回按钮
        mBackll = (LinearLayout) mView.findViewById(ResourceUtils.getId(mContext, "dod_back"));
        mBackll.setOnClickListener(this);
        // 关闭按钮
        mCloserl = (RelativeLayout) mView.findViewById(ResourceUtils.getId(mContext, "close_rl"));
        mCloserl.setOnClickListener(this);
        // 网站界面
        mWebView = (WebView) mView.findViewById(ResourceUtils.getId(mContext, "help_web_view"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // 不使用缓存
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registers a TestJavaScriptInterface instance so page scripts can reach it as the global
        // object android; this only matters because JavaScript is enabled on the line above.
        mWebView.addJavascriptInterface(new TestJavaScriptInterface(), "android");
        // 页面加载过程的日志输出，链接在本WebView内打开
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                Log.d("WebView", "onPageFinished");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                Log.d("WebView", "onPageStarted");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Log.d("WebView", "shouldOverrideUrlLoading" + " url:" + url);
                return false;
            }
        });
        RaldeVelLogger.d("RaldeVel", "HelpUrl:" + DodCoreConfig.HelpUrl);
        // The URL is read from a static config field each time the view is built, so a changed
        // value takes effect on the next creation.
        mWebView.loadUrl(DodCoreConfig.HelpUrl);
    }

    /**
     * 按钮点击事件
     * @param view 触发按钮对象
     */
    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        if(view == mBackll)
        {
            // 网页可后退时先后退，否则关闭
            if(mWebView.canGoBack())
            {
                mWebView.goBack();
            }
            else
            {
                close();
            }
        }
        else if(view == mCloserl)
        {
            close();
        }
    }

    /**
     * 关闭作业
     */
    private void close()
    {
        try
        {
            // newInstance needs a public no-argument constructor on the stored class; if
            // setBackFragment was never called the null class throws NullPointerException, which
            // the catch below handles.
            RaldeVelUtils.removeToFragment(this, (Fragment)mBackFragment.newInstance(), getFragmentManager(),
                    mBackFragment.getName(), ResourceUtils.getId(mContext, "rl_login_root"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure to build or switch to the back target ends the screen through finish
            // instead of leaving it open.
            finish();
        }
    }

    /**
     * 设置关闭后返回的界面类型
     * @param backFragment 返回的界面类型
     */
    public void setBackFragment(Class<?> backFragment)
    {
        // Stored in a static field, so the last value set applies to whichever instance closes
        // next, including the shared one from newInstanec.
        mBackFragment = backFragment;
    }

    /**
     * 注册给网页的JS接口对象
     */
    public class TestJavaScriptInterface
    {
        @SuppressLint("JavascriptInterface")
        private String testJavaScriptInterface()
        {
            return "hello javascript";
        }
    }
}
