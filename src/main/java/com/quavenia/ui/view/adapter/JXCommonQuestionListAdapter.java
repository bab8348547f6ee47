/*
 * Shows a numbered list of questions whose answers open one at a time. Tapping a question row
 * toggles its id in openQuestionCache and redraws the list, and getView reads that set to show or
 * hide each answer and to pick the arrow image. A long press on an answer opens a dialog whose
 * item copies the answer text through the chat presenter. refresh replaces the whole data set, and
 * removeAllCache closes every answer.
 */
package com.quavenia.ui.view.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.ui.R;
import com.quavenia.ui.presenter.JXChatPresenter;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JXCommonQuestionListAdapter extends JXBasicAdapter<JXCommonQuestion, ListView> {

	private LayoutInflater mInflater;
	/**
	 * Ids of the answers that are currently open; switchQuestion keeps at most one id in it.
	 */
	private Set<String> openQuestionCache = new HashSet<>();

	JXChatPresenter chatPresenter;

	public JXCommonQuestionListAdapter(Context context, List<JXCommonQuestion> list, JXChatPresenter chatPresenter) {
		super(context, list);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.chatPresenter = chatPresenter;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.jx_common_question_item, null);
        }
		
		final JXCommonQuestion question = list.get(position);
		RelativeLayout rlQuestion = convertView.findViewById(R.id.rl_question);
		TextView tvQuestion = convertView.findViewById(R.id.tv_question);
		ImageView imgArrow = convertView.findViewById(R.id.img_arrow);
		TextView tvAnswer = convertView.findViewById(R.id.tv_answer);
		// Numbers start at one, so the row at position 0 reads "1、" followed by the question.
		tvQuestion.setText((position+1)+"、"+question.getQuestion());
		tvAnswer.setText(question.getAnswer());
		// Both branches set the visibility and the arrow, because a recycled view may still show
		// the state of another question.
		if (openQuestionCache.contains(question.getId())){
			tvAnswer.setVisibility(View.VISIBLE);
			imgArrow.setImageResource(R.drawable.jx_ic_arr_up);
		}else{
			tvAnswer.setVisibility(View.GONE);
			imgArrow.setImageResource(R.drawable.jx_ic_arr_down);
		}
		rlQuestion.setOnClickListener(v -> {
            switchQuestion(question.getId());
            // This redraws every row, so the question that was open before also closes on screen,
            // not just the tapped one.
            notifyDataSetChanged();
        });
		tvAnswer.setOnLongClickListener(v -> {
            if (chatPresenter != null){
                AlertDialog conversationDialog = new AlertDialog.Builder(context).setItems(R.array.jx_text_message_operation_item2, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        chatPresenter.copyTextMessage(question.getAnswer());
                    }
                }).create();
                conversationDialog.setCanceledOnTouchOutside(true);
                conversationDialog.show();
            }
            // Returning false leaves the long press unconsumed.
            return false;
        });
		return convertView;
	}

    public void refresh(List<JXCommonQuestion> commonQuestionList) {
		this.list.clear();
		this.list.addAll(commonQuestionList);
		notifyDataSetChanged();
	}

    public void switchQuestion(String id) {
		if(openQuestionCache.contains(id)){
			openQuestionCache.remove(id);
		}else{
			// Opening a question clears the set first. With A open, tapping B leaves only B;
			// tapping B again leaves the set empty.
			openQuestionCache.clear();
			openQuestionCache.add(id);
		}
	}

	/**
	 * This only empties the set; rows change on screen once the list is redrawn, for example by
	 * refresh.
	 */
	public void removeAllCache() {
		openQuestionCache.clear();
	}
}
