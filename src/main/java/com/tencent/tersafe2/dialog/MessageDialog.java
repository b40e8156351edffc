/*
 * Builds a message dialog from a text view, an optional underlined link and one or two
 * image-backed buttons, and routes their clicks to a DialogListener. The create overrides supply
 * the views. show and showWithLink store the texts and listener in fields before calling
 * createLayout, so views built during layout see the new values. Setting shown makes later show
 * calls do nothing. The buttons and link are kept in fields so onClick can tell which was tapped
 * by identity.
 */
package com.tencent.tersafe2.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MessageDialog extends BaseDialog implements View.OnClickListener {
    protected Button positiveButton;

    protected String positiveText;

    protected String negativeText;

    protected String message;

    protected Button negativeButton;

    protected String linkText;

    protected TextView linkView;

    protected String linkUrl;

    private TextView messageView;

    private DialogListener listener;


    public MessageDialog(Context context) {
        super(context);
    }

    /**
     * 创建显示消息内容的view
     *
     * @return View 消息view
     */
    @Override
    protected final View createContentView() {
        LinearLayout.LayoutParams paramsMessage = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // 20 dp on top and sides and none below, converted to pixels for this context.
        int margin = DisplayUtils.dp(this.context, 20);
        paramsMessage.setMargins(margin, margin, margin, 0);
        // Weight 1 gives the message the parent's spare space, and maxLines with the scrolling
        // movement method makes long text scroll inside the view instead of growing it.
        paramsMessage.weight = 1;
        paramsMessage.gravity = Gravity.CENTER;

        TextView message = new TextView(this.context);
        message.setText(this.message);
        // Opaque mid gray, because rgb always sets alpha to 0xFF.
        message.setTextColor(ColorUtils.rgb(124, 124, 124));
        message.setTextSize(16);
        message.setLayoutParams(paramsMessage);
        message.setMaxLines(this.maxLines());
        message.setMovementMethod(ScrollingMovementMethod.getInstance());
        this.messageView = message;
        return message;
    }


    /**
     * 只保留一个按钮，隐藏取消按钮
     *
     * @param caption  按钮文字
     * @param listener 点击回调
     */
    public final void setSingleButton(String caption, DialogListener listener) {
        // The button exists only once the layout is built, so an earlier call skips the caption
        // but still stores the listener; a caption over four characters drops to 18 sp, e.g. six
        // characters gets 18 while four keeps the current size.
        if (this.positiveButton != null && caption != null) {
            if (caption.length() > 4) {
                this.positiveButton.setTextSize(18);
            }
            this.positiveButton.setText(caption);

        }
        // GONE takes the cancel button out of layout so the confirm button stands alone.
        if (this.negativeButton != null)
            this.negativeButton.setVisibility(View.GONE);
        this.listener = listener;

    }

    /**
     * 显示对话框，已显示时不做处理
     *
     * @param title           title
     * @param message         message
     * @param positiveText    positiveText
     * @param negativeText    negativeText，为null时不显示取消按钮
     * @param listener        Listener
     */
    public final void show(String title, String message, String positiveText, String negativeText, DialogListener listener) {
        // Repeat calls while shown change nothing, not even the texts or listener.
        if (this.shown) {
            return;
        }

        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.message = message;
        this.listener = listener;

        LinearLayout dialog = this.createLayout(title);
        this.container.addView(dialog, containerParams);
        this.shown = true;
    }

    /**
     * 显示带链接的对话框
     *
     * @param title           title
     * @param message         message
     * @param positiveText    positiveText
     * @param negativeText    negativeText
     * @param linkText        链接显示的文案
     * @param linkUrl         链接显示的URL
     * @param listener        Listener
     **/
    public final void showWithLink(String title, String message, String positiveText, String negativeText, String linkText, String linkUrl, DialogListener listener) {
        // Checked here as well so the link fields are not replaced while a dialog is already
        // displayed.
        if (this.shown) {
            return;
        }

        this.linkText = linkText;
        this.linkUrl = linkUrl;

        this.show(title, message, positiveText, negativeText, listener);
    }

    /**
     * 创建链接view
     *
     * @return 链接的view，未设置链接时返回null
     **/
    @Override
    protected final View createLinkView() {
        // Both text and URL are needed; plain show does not clear these fields.
        if (this.linkText == null || this.linkUrl == null) {
            return null;
        }

        LinearLayout.LayoutParams paramsLink = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = DisplayUtils.dp(this.context, 20);
        paramsLink.setMargins(margin, 0, margin, margin / 2);

        TextView link = new TextView(this.context);

        link.setLayoutParams(paramsLink);
        link.setTextSize(14);
        link.setText(this.linkText);
        link.setGravity(Gravity.CENTER);
        link.setTextColor(ColorUtils.rgb(20, 146, 223));
        // 下划线
        link.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

        this.linkView = link;
        // Registering the dialog as click listener lets onClick open linkUrl when the link is
        // tapped.
        this.linkView.setOnClickListener(this);
        return link;
    }

    @Override
    protected final View createPositiveButton() {

        LinearLayout.LayoutParams paramsPositive = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // buttonWidth is in dp and converted here; the 45 dp height matches the cancel button so
        // both line up.
        int buttonWidth = this.buttonWidth();
        paramsPositive.width = DisplayUtils.dp(this.context, buttonWidth);
        paramsPositive.height = DisplayUtils.dp(this.context, 45);

        Button positiveButton = new Button(this.context);
        positiveButton.setText(this.positiveText);
        positiveButton.setGravity(Gravity.CENTER);
        positiveButton.setTextColor(ColorUtils.white());
        // Longer captions get a smaller font: more than four characters gives 18 sp, e.g. a
        // two-character caption gets 22.
        int size = this.positiveText.length() > 4 ? 18 : 22;
        positiveButton.setTextSize(size);

        // Both images must decode for a state background; if either fails, createStateDrawable
        // returns null and the button keeps its default background.
        StateListDrawable background = DrawableUtils.createStateDrawable(DrawableUtils.createDrawable(PositiveNormalImage.data), DrawableUtils.createDrawable(PositivePressedImage.data));
        if (background != null) {
            // setBackground exists from API 16 on; older releases use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                positiveButton.setBackground(background);
            } else {
                positiveButton.setBackgroundDrawable(background);
            }
        }
        positiveButton.setLayoutParams(paramsPositive);
        this.positiveButton = positiveButton;
        this.positiveButton.setOnClickListener(this);
        return positiveButton;
    }

    /**
     * 创建取消按钮
     *
     * @return View 未设置取消文字时返回null
     */
    @Override
    protected final View createNegativeButton() {
        // A null cancel text means a one-button dialog, so no view is created.
        if (this.negativeText == null)
            return null;

        LinearLayout.LayoutParams paramsNegative = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        int buttonWidth = this.buttonWidth();
        paramsNegative.width = DisplayUtils.dp(this.context, buttonWidth);
        paramsNegative.height = DisplayUtils.dp(this.context, 45);
        // Only a left margin is set, spacing this button buttonGap dp from the view before it.
        paramsNegative.setMargins(DisplayUtils.dp(this.context, this.buttonGap()), 0, 0, 0);

        Button negativeButton = new Button(this.context);
        negativeButton.setText(this.negativeText);
        negativeButton.setGravity(Gravity.CENTER);
        negativeButton.setTextColor(ColorUtils.white());
        // 根据字符串长度选择字号
        int size = this.negativeText.length() > 4 ? 18 : 22;
        negativeButton.setTextSize(size);

        StateListDrawable background = DrawableUtils.createStateDrawable(DrawableUtils.createDrawable(NegativeNormalImage.data), DrawableUtils.createDrawable(NegativePressedImage.data));
        if (background != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                negativeButton.setBackground(background);
            else
                negativeButton.setBackgroundDrawable(background);
        }
        negativeButton.setLayoutParams(paramsNegative);

        this.negativeButton = negativeButton;
        this.negativeButton.setOnClickListener(this);

        return negativeButton;
    }

    /**
     * 处理用户的选择及取消
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public final void onClick(View view) {
        // onViewClicked runs for every non-null view before any dismissal or listener call.
        if (view != null) {
            this.onViewClicked(view);
        }
        if (view == this.positiveButton) {

            // Unless keepOpen is set, the dialog is dismissed before the listener runs, so the
            // callback sees it already closed.
            if (!this.keepOpen) {
                this.dismiss();
            }

            if (this.listener != null) {
                this.listener.onPositiveClick();
            }
        } else if (view == this.negativeButton) {

            if (!this.keepOpen) {
                this.dismiss();
            }
            // dismissOnNegative closes the dialog even when keepOpen is true, so cancel can close
            // a dialog that confirm keeps open.
            if (this.dismissOnNegative) {
                this.dismiss();
            }

            if (this.listener != null) {
                this.listener.onNegativeClick();
            }

        } else if (view == this.linkView) {

            // 打开链接
            Uri uri = Uri.parse(this.linkUrl);
            // ACTION_VIEW on the parsed URL hands the link to whichever app handles it, started
            // from the dialog's context.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            this.context.startActivity(intent);
        }
    }

}
