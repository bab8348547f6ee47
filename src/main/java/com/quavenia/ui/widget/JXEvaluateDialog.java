/*
 * Builds and shows a service-rating dialog from a JXSatisfication, using its hint as the message
 * and its options as the list. Row taps and the solved and unsolved toggles only update the
 * isSolve and evaluateValue fields. Nothing is reported until the commit button passes both fields
 * to the onEvaluateListener and dismisses the dialog. The constructor only stores its arguments,
 * so every view field stays null until show() runs.
 */
package com.quavenia.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.view.adapter.JXEvaluateAdapter;

/**
 * 服务评价弹出框
 *
 */
public class JXEvaluateDialog implements View.OnClickListener {

    private Context context;
    private Dialog dialog = null;
    private TextView dlEvContent;
    private TextView dlTvSolve;
    private TextView dlTvUnsolve;
    private Button dlBtnCommit;
    private TextView dlTvEvaluteValue;
    private JXSatisfication mJxSatisfication;
    /**
     * Starts as solved, so committing without touching either toggle reports true.
     */
    private boolean isSolve = true;
    /**
     * -1 marks that no option was tapped, and commit passes it on unchanged in that case.
     */
    private int evaluateValue = -1;
    private ListView evaluateView;
    private JXEvaluateAdapter mJxEvaluateAdapter;
    private onEvaluateListener mOnEvaluateListener;

    public JXEvaluateDialog(Context context,JXSatisfication jxSatisfication) {
        this.context = context;
        mJxSatisfication = jxSatisfication;
    }

    public void setOnEvaluateListener(onEvaluateListener listener) {
        mOnEvaluateListener = listener;
    }

    /**
     * Logs and returns if the JXSatisfication is null, so no dialog is created and dialog stays
     * null. Otherwise each call inflates a fresh layout and rebinds all view fields.
     */
    public void show() {
        if(mJxSatisfication==null){
            JXLog.e("JXEvaluateDialog mJXSatisfication is null ");
            return ;
        }

       dialog= new Dialog(context, R.style.JxCommotDialogTheme);
       View view = View.inflate(context, R.layout.jx_dialog_evaluate, null);
       dialog.setContentView(view);

        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dlEvContent = (TextView)view.findViewById(R.id.dl_ev_content);
        dlTvSolve = (TextView)view.findViewById(R.id.dl_tv_solve);
        dlTvUnsolve = (TextView)view.findViewById(R.id.dl_tv_unsolve);
        dlBtnCommit = (Button)view.findViewById(R.id.dl_btn_commit);
        dlTvEvaluteValue = (TextView)view.findViewById(R.id.dl_tv_evaluteValue);
        dlTvSolve.setOnClickListener(this);
        dlTvUnsolve.setOnClickListener(this);
        dlBtnCommit.setOnClickListener(this);
        dlEvContent.setText(mJxSatisfication.getHint());

        evaluateView = (ListView)view.findViewById(R.id.lv_ev);
        evaluateView.setVisibility(View.VISIBLE);
        // The adapter gets the same getOptions() list that the click handler indexes, so a row
        // position maps straight to its option; for example, tapping the second row reads get(1).
        mJxEvaluateAdapter =  new JXEvaluateAdapter(context, mJxSatisfication.getOptions(), mJxSatisfication);

        evaluateView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For type 3 only the value is stored and the score label is left as it is. Any
                // other type also writes the option's text into dlTvEvaluteValue.
                if(mJxSatisfication.getSatisficationType()!=3){
                    dlTvEvaluteValue.setText("服务评价评分 :"+mJxSatisfication.getOptions().get(position).getText());
                    evaluateValue = mJxSatisfication.getOptions().get(position).getValue();
                }else{
                    evaluateValue = mJxSatisfication.getOptions().get(position).getValue();
                }
            }
        });
        evaluateView.setAdapter(mJxEvaluateAdapter);
        // Back presses and outside taps cannot close the dialog, so commit is the only way out.
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.dl_tv_solve){
            isSolve = true;
            solveView(true);
        }
        else if(v.getId()==R.id.dl_tv_unsolve){
            isSolve = false;
            solveView(false);
        }else if(v.getId()== R.id.dl_btn_commit){
            // The caller's listener is told isSolve and evaluateValue, then the dialog closes.
            if (mOnEvaluateListener != null) mOnEvaluateListener.onCommit(isSolve, evaluateValue);
            dialog.dismiss();
        }
    }

    /**
     * The parameter shadows the field. The two toggles always get opposite styles: the chosen one
     * gets a blue background with the normal send-button color, and the other gets gray with
     * grey500.
     */
    private void solveView(boolean isSolve){

        dlTvSolve.setBackgroundResource(isSolve? R.drawable.jx_blue_solid_bg:R.drawable.jx_gray_solid_bg);
        dlTvUnsolve.setBackgroundResource(!isSolve? R.drawable.jx_blue_solid_bg:R.drawable.jx_gray_solid_bg);
        dlTvSolve.setTextColor(context.getResources().getColor(isSolve?R.color.jx_send_btn_color_normal :R.color.jx_grey500));
        dlTvUnsolve.setTextColor(context.getResources().getColor(!isSolve?R.color.jx_send_btn_color_normal :R.color.jx_grey500));
    }

    /**
     * Called once per commit, where isSolve reflects the last toggle tapped and evaluateValue is
     * an option value or -1.
     */
    public interface onEvaluateListener {
        void onCommit(boolean isSolve, int evaluateValue);
    }

}
