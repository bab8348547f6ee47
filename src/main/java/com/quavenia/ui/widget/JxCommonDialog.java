/*
 * Shows a centered prompt dialog with cancel and OK buttons, plus a leave button in the layout
 * that show(true) picks. The text and visibility setters act on views found during show(), so they
 * do nothing until show() has run. setTitle and setLeaveText post their change to the view's
 * message queue instead of applying it at once. Any button click dismisses the dialog first and
 * then calls the matching listener, if one is set.
 */
package com.quavenia.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.quavenia.ui.R;

/**
 * 通用提示弹出框
 *
 */
public class JxCommonDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog = null;
    private TextView tvCancel, tvOk,tvTitle,tvLeave;
    private onDialogListener mOnDialogListener;
    private onDialogLeaveListener mOnDialogLeaveListener;

    public JxCommonDialog(Context context) {
        this.context = context;
    }

    /**
     * 自定义点击 监听小事件
     *
     * @param dialogListener
     */
    public void setDialogListener(onDialogListener dialogListener) {
        mOnDialogListener = dialogListener;
    }
    /**
     * 自定义点击 监听小事件
     *
     * @param listener
     */
    public void setOnDialogLeaveListener(onDialogLeaveListener listener){
        this.mOnDialogLeaveListener = listener;
    }

    /**
     * 显示提示Dialog
     *
     * @param showLeave
     */
    public void show(boolean showLeave) {
        dialog = new Dialog(context, R.style.JxCommotDialogTheme);
        View view;
        if(showLeave)
         view = View.inflate(context, R.layout.jx_dialog_common_sl, null);
        else
         view = View.inflate(context, R.layout.jx_dialog_common, null);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tvCancel = (TextView) dialog.findViewById(R.id.tv_dl_cancel);
        tvOk = (TextView) dialog.findViewById(R.id.tv_dl_ok);
        tvTitle = (TextView)dialog.findViewById(R.id.tv_dl_title);
        tvLeave = (TextView)dialog.findViewById(R.id.tv_dl_leave);
        tvCancel.setOnClickListener(this);
        tvOk.setOnClickListener(this);
        tvLeave.setOnClickListener(this);
        dialog.show();
    }

    /**
     * The context argument is not read. The result is null before show(), after dismissal, or at
     * any time the dialog is not showing.
     */
    public Dialog getDialog(Context context) {
        return dialog != null && dialog.isShowing() ? dialog : null;

    }

    public void setOkText(String text) {
        // TextUtils.isEmpty treats null as empty, so null or "" keeps the layout's existing text.
        if (TextUtils.isEmpty(text)) return;
        if (tvOk != null) tvOk.setText(text);
    }

    public void setCancelText(String text) {
        if (TextUtils.isEmpty(text)) return;
        if (tvCancel != null) tvCancel.setText(text);
    }

    public void setCancelVisibility(int vis) {
        if (tvCancel != null) tvCancel.setVisibility(vis);
    }
    public void setTitle(String title){
        if(TextUtils.isEmpty(title))return;
        // The text is set later, when the view's queue runs the Runnable, rather than during this
        // call.
        if (tvTitle != null) tvTitle.post(new Runnable() {
            @Override
            public void run() {
                tvTitle.setText(title);
            }
        });
    }

    /**
     * 提供一种额外的Btn操作，使用时需要注意，{@link #show(boolean)}中的参数需要设置为true，
     *             即在layout中包含R.id.tv_dl_leave这个View
     * @param text
     */
    public void setLeaveText(String text){
        if(TextUtils.isEmpty(text))return;
        if(tvLeave!=null)tvLeave.post(new Runnable() {
            @Override
            public void run() {
                // The leave button becomes visible only here, once non-empty text is given.
                tvLeave.setVisibility(View.VISIBLE);
                tvLeave.setText(text);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Dismissal comes before the callback, so a listener that calls show() again gets a new
        // dialog that this click does not close.
        dismiss();
        if (v.getId() == R.id.tv_dl_cancel) {
            if (mOnDialogListener != null) mOnDialogListener.onCancel(v);

        } else if (v.getId() == R.id.tv_dl_ok) {
            if (mOnDialogListener != null) mOnDialogListener.onOkClick(v);

        }else if(v.getId() == R.id.tv_dl_leave){
            if(mOnDialogLeaveListener!=null)
                mOnDialogLeaveListener.onLeave(v);
        }
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    /**
     * onCancel and onOkClick receive the clicked view, while the leave button goes to
     * onDialogLeaveListener instead.
     */
    public interface onDialogListener {
        void onCancel(View v);

        void onOkClick(View v);
    }
    public interface onDialogLeaveListener{
        void onLeave(View v);
    }
}
