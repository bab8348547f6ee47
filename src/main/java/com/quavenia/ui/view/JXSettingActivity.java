/*
 * Provides an editable settings screen for the server address, cid, name and feature toggles, all
 * kept in the private preferences file named by CONFIG_NAME. init fills every field from saved
 * values, using the IM config's server address for protocol, host and port when none is saved.
 * onPause writes every field back with commit and sets RESULT_OK. Tapping the transfer checkbox
 * more than five times reveals the self-order field, and a "suborg" extra of false hides the
 * sub-organisation checkbox.
 */
package com.quavenia.ui.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;

public class JXSettingActivity extends Activity implements View.OnClickListener {

    /**
     * Both init and onPause open the preferences with this name, so any reader of these settings
     * must use the same name.
     */
    public final static String CONFIG_NAME = "jx_setting";
    public final static int JX_CONFIG_REQUEST_CODE = 10086;

    /**
     * Counts taps on the transfer checkbox and is never reset while the screen lives.
     */
    private int openOther = 0;
    private EditText edtProtocol;
    private EditText edtHost;
    private EditText edtPort;
    private EditText edtCid;
    private EditText edtName;
    private EditText editSelfOrder;
    private CheckBox cbTransfer;
    private CheckBox cbEndsession;
    private CheckBox cbMessagebox;
    private CheckBox cbCommonQuestion;
    private CheckBox cbSendImg2robot;
    private CheckBox cbSendVoice2robot;
    private CheckBox cbRerequestAfterChangeChannelNo;
    private CheckBox cbSuborg;
    private CheckBox cbVideocall;
    private CheckBox cbCreateorder;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_jxsetting);
        edtProtocol = (EditText) findViewById(R.id.edt_prot);
        edtHost = (EditText) findViewById(R.id.edt_host);
        edtPort = (EditText) findViewById(R.id.edt_port);
        edtCid = (EditText) findViewById(R.id.edt_cid);
        edtName = (EditText) findViewById(R.id.edt_name);
        editSelfOrder = (EditText) findViewById(R.id.edt_self_order);
        cbTransfer = (CheckBox) findViewById(R.id.cb_transfer);
        cbTransfer.setOnClickListener(this);
        cbEndsession = (CheckBox) findViewById(R.id.cb_endsession);
        cbMessagebox = (CheckBox) findViewById(R.id.cb_messagebox);
        cbCommonQuestion = (CheckBox) findViewById(R.id.cb_common_question);
        cbSendImg2robot = (CheckBox) findViewById(R.id.cb_send_img_to_robot);
        cbSendVoice2robot = (CheckBox) findViewById(R.id.cb_send_voice_to_robot);
        cbRerequestAfterChangeChannelNo = (CheckBox) findViewById(R.id.cb_re_request_after_change_channel_no);
        cbSuborg = (CheckBox) findViewById(R.id.cb_suborg);
        cbVideocall = (CheckBox) findViewById(R.id.cb_videocall);
        cbCreateorder = (CheckBox) findViewById(R.id.cb_createorder);
        // The extra defaults to true, so the checkbox stays visible unless the caller passes
        // false.
        if(!getIntent().getBooleanExtra("suborg",true)){
            cbSuborg.setVisibility(View.GONE);
        }
        init();
        // Set now: the result is taken when the screen finishes, before onPause saves.
        setResult(RESULT_OK);
    }

    /**
     * Must run after the views are looked up in onCreate, because it writes straight into the
     * fields.
     */
    public void init() {
        sharedPreferences = getSharedPreferences(CONFIG_NAME, MODE_PRIVATE);
        String protocol = sharedPreferences.getString("protocol", "");
        // An empty stored value falls back to the config, and the else branch simply reads the
        // same key again. The same happens for host and port, where, for example, a config port of
        // 8080 becomes the text "8080".
        if(TextUtils.isEmpty(protocol)) protocol = JXImManager.Config.getInstance().getServerAddress().protocol;
        else  protocol = sharedPreferences.getString("protocol", "");
        String server = sharedPreferences.getString("host", "");
        if(TextUtils.isEmpty(server)) server = JXImManager.Config.getInstance().getServerAddress().ip;
        else server = sharedPreferences.getString("host", "");
        String port = sharedPreferences.getString("port", "");
        if(TextUtils.isEmpty(port)) port = String.valueOf(JXImManager.Config.getInstance().getServerAddress().port);
        else port = sharedPreferences.getString("port", "");
        edtProtocol.setText(protocol);
        edtHost.setText(server);
        edtPort.setText(port);
        // cid and name have no fallback and show empty until saved once.
        String cid = sharedPreferences.getString("cid", "");
        String name = sharedPreferences.getString("name", "");
        edtCid.setText(cid);
        edtName.setText(name);
        // Without saved values, robot transfer, end session, message box, common questions and
        // create order start checked; the other boxes start unchecked.
        boolean showRobotTransfer = sharedPreferences.getBoolean("showRobotTransfer", true);
        cbTransfer.setChecked(showRobotTransfer);
        boolean showEndSession = sharedPreferences.getBoolean("showEndSession", true);
        cbEndsession.setChecked(showEndSession);
        boolean messageBox = sharedPreferences.getBoolean("messageBox", true);
        cbMessagebox.setChecked(messageBox);
        boolean useCommonQuestion = sharedPreferences.getBoolean("useCommonQuestion", true);
        cbCommonQuestion.setChecked(useCommonQuestion);
        boolean sendImgToRobot = sharedPreferences.getBoolean("sendImgToRobot", false);
        boolean sendVoiceToRobot = sharedPreferences.getBoolean("sendVoiceToRobot", false);
        cbSendImg2robot.setChecked(sendImgToRobot);
        cbSendVoice2robot.setChecked(sendVoiceToRobot);
        boolean reRequest = sharedPreferences.getBoolean("reRequest", false);
        cbRerequestAfterChangeChannelNo.setChecked(reRequest);
        boolean suborg = sharedPreferences.getBoolean("suborg", false);
        cbSuborg.setChecked(suborg);
        // The self-order value is loaded even while its field is hidden, and onPause saves it back
        // unchanged.
        String selfOrder = sharedPreferences.getString("selfOrderUri","");
        editSelfOrder.setText(selfOrder);
        boolean videoCallEnable = sharedPreferences.getBoolean("videoCallEnable",false);
        cbVideocall.setChecked(videoCallEnable);
        boolean createOrder = sharedPreferences.getBoolean("createOrder",true);
        cbCreateorder.setChecked(createOrder);

    }


    @Override
    protected void onPause() {
        // Every field is saved on each pause, empty ones included. A cleared protocol, host or
        // port is stored as "" and falls back to the config on the next init.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String protocol = edtProtocol.getText().toString();
        String server = edtHost.getText().toString();
        String port = edtPort.getText().toString();
        editor.putString("protocol", protocol);
        editor.putString("host", server);
        editor.putString("port", port);
        String cid = edtCid.getText().toString();
        String name = edtName.getText().toString();
        editor.putString("cid", cid);
        editor.putString("name", name);
        editor.putString("selfOrderUri", editSelfOrder.getText().toString());

        editor.putBoolean("showRobotTransfer", cbTransfer.isChecked());
        editor.putBoolean("showEndSession", cbEndsession.isChecked());
        editor.putBoolean("messageBox", cbMessagebox.isChecked());
        editor.putBoolean("useCommonQuestion", cbCommonQuestion.isChecked());
        editor.putBoolean("sendImgToRobot", cbSendImg2robot.isChecked());
        editor.putBoolean("sendVoiceToRobot", cbSendVoice2robot.isChecked());
        editor.putBoolean("reRequest", cbRerequestAfterChangeChannelNo.isChecked());
        editor.putBoolean("suborg", cbSuborg.isChecked());
        editor.putBoolean("videoCallEnable", cbVideocall.isChecked());
        editor.putBoolean("createOrder", cbCreateorder.isChecked());
        // commit writes before returning, so the values are stored by the time the screen moves
        // on.
        editor.commit();
        setResult(RESULT_OK);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cb_transfer) {
            // Each tap still toggles the checkbox as usual. On the sixth tap openOther reaches 6,
            // which is greater than 5, and the field becomes visible and stays so.
            openOther += 1;
            if (openOther > 5) {
                editSelfOrder.setVisibility(View.VISIBLE);
            }
        }
    }
}
