/*
 * Builds an in-activity dialog as a plain view tree rather than a window. createLayout stacks a
 * title, the content, an optional link and a button row in a white vertical LinearLayout, and it
 * asks subclasses for each piece except the title. containerParams sizes the box for the
 * activity's content container. dismiss removes the last built layout from that container and
 * clears shown, and it does nothing while shown is false.
 */
package com.tencent.tersafe2.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.tersafe2.TssSdkRuntime;

/**
 * 在当前Activity的内容区之上显示的对话框：标题、内容、链接、按钮自上而下排列
 */
public abstract class BaseDialog {
    protected final Context context;

    protected TextView titleView;

    /** 当前Activity的内容区（android.R.id.content） */
    protected final ViewGroup container;

    protected final FrameLayout.LayoutParams containerParams;

    protected boolean shown;

    /** 为true时点击按钮不关闭对话框 */
    public boolean keepOpen;

    /** 为true时点击取消总是关闭对话框 */
    public boolean dismissOnNegative;

    private View layout;

    public BaseDialog(Context context) {
        this.context = context;
        // A non-activity context falls back to the SDK's current activity; if that is also null,
        // findViewById throws a NullPointerException.
        Activity activity = context instanceof Activity ? (Activity) context : TssSdkRuntime.getCurrentActivity();
        this.container = (ViewGroup) activity.findViewById(android.R.id.content);
        // The width is fixed at 300dp in pixels, the height wraps the content, and Gravity.CENTER
        // centres the box. For example, at density 3 the box is 900px wide.
        this.containerParams = new FrameLayout.LayoutParams(DisplayUtils.dp(context, 300),
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    }

    /**
     * 创建对话框布局
     *
     * @param title 标题，为空时不显示标题栏
     * @return LinearLayout 对话框布局
     */
    protected LinearLayout createLayout(String title) {
        LinearLayout layout = new LinearLayout(this.context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ColorUtils.white());
        // Clickable, so touches on the dialog body are consumed and do not reach the views beneath
        // it.
        layout.setClickable(true);

        TextView titleView = new TextView(this.context);
        titleView.setText(title);
        titleView.setTextSize(20);
        titleView.setTextColor(ColorUtils.rgb(51, 51, 51));
        titleView.setGravity(Gravity.CENTER);
        int padding = DisplayUtils.dp(this.context, 12);
        titleView.setPadding(padding, padding, padding, 0);
        // An empty title is still built and stored, only hidden, so titleView can still be reached
        // later.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }
        this.titleView = titleView;
        layout.addView(titleView);

        // Children are added in this order, so the vertical stack reads title, content, link,
        // buttons.
        layout.addView(this.createContentView());
        View link = this.createLinkView();
        if (link != null) {
            layout.addView(link);
        }

        LinearLayout buttons = new LinearLayout(this.context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.CENTER);
        buttons.setPadding(0, padding, 0, padding);
        buttons.addView(this.createPositiveButton());
        View negative = this.createNegativeButton();
        if (negative != null) {
            buttons.addView(negative);
        }
        layout.addView(buttons);

        // Kept so dismiss removes exactly this view; a second call to createLayout replaces it,
        // and dismiss then removes only the newer view.
        this.layout = layout;
        return layout;
    }

    protected abstract View createContentView();

    /** @return 链接view，无链接时为null */
    protected abstract View createLinkView();

    protected abstract View createPositiveButton();

    /** @return 取消按钮，无取消按钮时为null */
    protected abstract View createNegativeButton();

    /** 消息最多显示的行数，超出部分滚动 */
    protected int maxLines() {
        return 6;
    }

    /** 按钮宽度（dp） */
    protected int buttonWidth() {
        return 120;
    }

    /** 两个按钮之间的间距（dp） */
    protected int buttonGap() {
        return 20;
    }

    /** 每次点击时最先调用，子类可覆盖 */
    protected void onViewClicked(View view) {
    }

    /**
     * 关闭对话框，未显示时不做处理
     */
    public void dismiss() {
        if (this.shown) {
            this.container.removeView(this.layout);
            this.shown = false;
        }
    }
}
