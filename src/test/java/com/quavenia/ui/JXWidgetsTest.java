/*
 * Builds the SDK's dialogs and list adapters against a bare Robolectric activity and drives them
 * through clicks, reading their texts, visibility, colors and callbacks. Dialogs are found through
 * ShadowDialog after show(). List rows are laid out with populateItems(), so getChildAt returns
 * real views. text() reads a TextView from either a Dialog or a View. Each test builds its own
 * widgets, so the activity is all they share.
 */
package com.quavenia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.os.Looper;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.im.chat.common.entity.JXSatisfication;
import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.ui.entities.ZhuiyiProductEntity;
import com.quavenia.ui.entities.ZhuiyiProductOrderEntity;
import com.quavenia.ui.presenter.JXChatPresenter;
import com.quavenia.ui.view.adapter.JXCommonQuestionListAdapter;
import com.quavenia.ui.view.adapter.JXServiceTypeAdapter;
import com.quavenia.ui.view.adapter.ZhuiyiProductOrderListAdapter;
import com.quavenia.ui.widget.JXEvaluateDialog;
import com.quavenia.ui.widget.JxCommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The SDK's dialogs and list adapters, shown and tapped. */
@RunWith(RobolectricTestRunner.class)
public class JXWidgetsTest {

    /**
     * A started activity for each test, since JUnit creates a new instance of the class per test
     * method.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Dialog and View both have findViewById but no common type, hence the branch; the id must
     * point to a TextView or the cast fails.
     */
    private static String text(Object in, int id) {
        View view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /**
     * Runs pending main-looper tasks, so changes made after show() are on screen before they are
     * read.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void commonDialogShowsItsTextsAndReportsOkLeaveAndCancel() {
        List<String> calls = new ArrayList<>();
        JxCommonDialog common = new JxCommonDialog(activity);
        common.setDialogListener(new JxCommonDialog.onDialogListener() {
            @Override
            public void onCancel(View v) {
                calls.add("cancel");
            }

            @Override
            public void onOkClick(View v) {
                calls.add("ok");
            }
        });
        common.setOnDialogLeaveListener(v -> calls.add("leave"));
        // The title and ok text are set after show(false) and still appear once the looper idles.
        common.show(false);
        common.setTitle("结束会话？");
        common.setOkText("结束");
        idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("结束会话？结束", text(shown, R.id.tv_dl_title) + text(shown, R.id.tv_dl_ok));
        // Ok both reports to the listener and dismisses the dialog.
        shown.findViewById(R.id.tv_dl_ok).performClick();
        assertFalse(shown.isShowing());
        // After show(true) the leave button is visible, and its click reaches the leave listener.
        common.show(true);
        common.setLeaveText("留言");
        idle();
        View leave = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dl_leave);
        assertEquals(View.VISIBLE, leave.getVisibility());
        leave.performClick();
        common.show(false);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dl_cancel).performClick();
        // Each action reports once, in the order the buttons were clicked.
        assertEquals(Arrays.asList("ok", "leave", "cancel"), calls);
    }

    /**
     * Builds a two-option survey of the given type, shows it, lays out its option rows and taps
     * the second. The first row's text confirms the rows follow the option order.
     */
    private Dialog evaluateChoosingTheSecond(int type, JXEvaluateDialog.onEvaluateListener listener) {
        JXEvaluateDialog evaluate = new JXEvaluateDialog(activity, new JXSatisfication("请评价本次服务", Arrays.asList(
                new JXSatisfication.Option("满意", 5), new JXSatisfication.Option("不满意", 1)), type));
        evaluate.setOnEvaluateListener(listener);
        evaluate.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView options = dialog.findViewById(R.id.lv_ev);
        shadowOf(options).populateItems();
        assertEquals("满意", ((TextView) options.getChildAt(0)).getText().toString());
        shadowOf(options).performItemClick(1);
        return dialog;
    }

    @Test
    public void evaluateDialogShowsTheChoiceHighlightsAndCommits() {
        // With null survey data, show() puts up no dialog at all.
        new JXEvaluateDialog(activity, null).show();
        assertNull(ShadowDialog.getLatestDialog());
        List<String> committed = new ArrayList<>();
        // Type 1 with the second option chosen shows that option's label after the fixed score
        // prefix.
        Dialog dialog = evaluateChoosingTheSecond(1, (isSolve, value) -> committed.add(isSolve + " " + value));
        assertEquals("请评价本次服务", text(dialog, R.id.dl_ev_content));
        assertEquals("服务评价评分 :不满意", text(dialog, R.id.dl_tv_evaluteValue));
        TextView solve = dialog.findViewById(R.id.dl_tv_solve);
        TextView unsolve = dialog.findViewById(R.id.dl_tv_unsolve);
        // Tapping unsolved gives it the send-button color and turns solved grey.
        unsolve.performClick();
        assertEquals(activity.getColor(R.color.jx_send_btn_color_normal), unsolve.getCurrentTextColor());
        assertEquals(activity.getColor(R.color.jx_grey500), solve.getCurrentTextColor());
        dialog.findViewById(R.id.dl_btn_commit).performClick();
        assertFalse(dialog.isShowing());
        // Commit reports false for unsolved and 1, the chosen option's value, then closes the
        // dialog.
        assertEquals("[false 1]", committed.toString());

        // With type 3 the same choice leaves the score text empty.
        assertEquals("", text(evaluateChoosingTheSecond(3, null), R.id.dl_tv_evaluteValue));
    }

    /**
     * populateItems lays out the rows so getChildAt can return them.
     */
    private ListView bind(BaseAdapter adapter) {
        ListView listView = new ListView(activity);
        listView.setAdapter(adapter);
        shadowOf(listView).populateItems();
        return listView;
    }

    @Test
    public void tappedServiceTypeGoesToTheListener() {
        List<JXServiceType> chosen = new ArrayList<>();
        JXServiceTypeAdapter adapter = new JXServiceTypeAdapter(activity, new ArrayList<>(Arrays.asList(
                new JXServiceType("1", "售前咨询"), new JXServiceType("2", "售后服务"))));
        adapter.setOnChooseServiceTypeListener(chosen::add);
        ListView listView = bind(adapter);
        assertEquals("售后服务", text(listView.getChildAt(1), R.id.tv_displayName));
        // The tap goes to the row's rl_root view, not through a list item click.
        listView.getChildAt(1).findViewById(R.id.rl_root).performClick();
        assertEquals("2", chosen.get(0).getId());
    }

    private static JXCommonQuestion question(String id, String answer) {
        JXCommonQuestion q = new JXCommonQuestion();
        q.setId(id);
        q.setQuestion("问题" + id);
        q.setAnswer(answer);
        return q;
    }

    /**
     * Lays the rows out again, because a click changed the adapter's state, then returns the
     * answer visibility of rows 0 and 1.
     */
    private static List<Integer> answersShown(ListView listView) {
        shadowOf(listView).populateItems();
        return Arrays.asList(listView.getChildAt(0).findViewById(R.id.tv_answer).getVisibility(),
                listView.getChildAt(1).findViewById(R.id.tv_answer).getVisibility());
    }

    @Test
    public void commonQuestionsAreNumberedOpenOneAtATimeAndCopyTheAnswer() {
        ListView listView = bind(new JXCommonQuestionListAdapter(activity, new ArrayList<>(Arrays.asList(
                question("a", "全场包邮"), question("b", "48小时内发货"))), new JXChatPresenter(activity)));
        // Each question is prefixed with its 1-based position and 、, so row 1 reads 2、问题b.
        assertEquals("2、问题b", text(listView.getChildAt(1), R.id.tv_question));
        listView.getChildAt(0).findViewById(R.id.rl_question).performClick();
        // Opening b closes a, so only one answer shows at a time.
        assertEquals(Arrays.asList(View.VISIBLE, View.GONE), answersShown(listView));
        listView.getChildAt(1).findViewById(R.id.rl_question).performClick();
        assertEquals(Arrays.asList(View.GONE, View.VISIBLE), answersShown(listView));

        // A long press opens a menu whose first item copies the answer text to the clipboard.
        listView.getChildAt(1).findViewById(R.id.tv_answer).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("48小时内发货", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    private static ZhuiyiProductOrderEntity order(String status, ZhuiyiProductEntity... products) {
        ZhuiyiProductOrderEntity order = new ZhuiyiProductOrderEntity();
        order.setOrderStatus(status);
        order.setProductList(Arrays.asList(products));
        return order;
    }

    @Test
    public void productOrdersShowProductRowsAndAStatusLabel() {
        // The product row keeps the default photo drawable for its image, as asserted below.
        ZhuiyiProductEntity cup = new ZhuiyiProductEntity("杯子", "白色", "9.90", 3, "https://img.example/cup.png");
        ListView listView = bind(new ZhuiyiProductOrderListAdapter(activity, new ArrayList<>(Arrays.asList(
                order("WAIT_BUYER_PAY", cup, cup), order("REFUNDING", cup), order(null, cup)))));
        View paying = listView.getChildAt(0);
        // The status code maps to a label, and the count is the number of products, not their
        // quantities: two cups of quantity 3 each give 共2件, not 6.
        assertEquals("待买家付款共2件商品", text(paying, R.id.tv_order_status) + text(paying, R.id.tv_product_num_sum));
        LinearLayout products = paying.findViewById(R.id.ll_product_content);
        assertEquals(2, products.getChildCount());
        View row = products.getChildAt(0);
        // The price is shown with a ￥ prefix and the quantity with an x prefix.
        assertEquals("杯子￥9.90x3", text(row, R.id.tv_product_name) + text(row, R.id.tv_product_price)
                + text(row, R.id.tv_product_num));
        ImageView image = row.findViewById(R.id.iv_product_img);
        assertEquals(R.drawable.jx_ic_photo_default, shadowOf(image.getDrawable()).getCreatedFromResId());
        // REFUNDING maps to the closed label, while a null status hides the label yet keeps its
        // space (INVISIBLE).
        assertEquals("已关闭", text(listView.getChildAt(1), R.id.tv_order_status));
        assertEquals(View.INVISIBLE, listView.getChildAt(2).findViewById(R.id.tv_order_status).getVisibility());
    }
}
