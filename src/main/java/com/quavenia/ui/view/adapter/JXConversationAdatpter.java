/*
 * Binds recent conversations to rows that show a logo, a subject, a preview of the last message, a
 * readable time and an unread badge. getView reuses a tagged Viewholder for recycled rows, and
 * initView fills it from one conversation. initView resets every field so nothing carries over
 * from the row's previous conversation. Text previews are cleaned by delHmltTag, which runs
 * detHtmlTagByRegex once per pattern in a fixed order before the plain text goes to the smiley
 * converter.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JXSmileUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 最近对话列表适配器
 */
public class JXConversationAdatpter extends JXBasicAdapter<JXConversation, ListView> {
	
	private LayoutInflater layoutInflater;
	private Context context;
	public JXConversationAdatpter(Context context, List<JXConversation> list) {
		super(context, list);
		layoutInflater = LayoutInflater.from(context);
		this.context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		Viewholder viewholder = null;
		// A new row looks up its child views once and stores them in its tag; recycled rows read
		// them back instead of searching again.
		if(convertView == null){
			viewholder = new Viewholder();
			convertView = layoutInflater.inflate(R.layout.jx_conversation_item, parent, false);
			viewholder.headImageView = (ImageView)convertView.findViewById(R.id.iv_headimg);
			viewholder.titleView = (TextView)convertView.findViewById(R.id.tv_title);
			viewholder.lastMsgView = (TextView)convertView.findViewById(R.id.tv_lastmessage);
			viewholder.timeStampView = (TextView)convertView.findViewById(R.id.tv_timestamp);
			viewholder.unReadCountTextView = (TextView)convertView.findViewById(R.id.tv_unreadcount);
			viewholder.unReadImageView = (ImageView)convertView.findViewById(R.id.iv_unreadmsg);
			convertView.setTag(viewholder);
		}else{
			viewholder = (Viewholder)convertView.getTag();
		}
		
		initView(viewholder, list.get(position));
		
		return convertView;
	}
	
	private void initView(Viewholder viewholder, JXConversation jxConversation){
		int unreadCount = jxConversation.getUnreadCount();
		// Both badge views are hidden first so a recycled row that had unread messages is cleared;
		// INVISIBLE keeps their space in the layout.
		viewholder.unReadCountTextView.setVisibility(View.INVISIBLE);
		viewholder.unReadImageView.setVisibility(View.INVISIBLE);
		if(unreadCount > 0){
			viewholder.unReadImageView.setVisibility(View.VISIBLE);
			viewholder.unReadCountTextView.setVisibility(View.VISIBLE);
			// 显示数量
			viewholder.unReadCountTextView.setText(unreadCount + "");
		}
		// 图片
		if (TextUtils.isEmpty(jxConversation.getLogoUrl())){
			// An empty logo URL uses the default image directly instead of asking Glide, which
			// also replaces any image left by a recycled row; its pending load is cancelled.
			Glide.with(context).clear(viewholder.headImageView);
			viewholder.headImageView.setImageResource(R.drawable.jx_ic_chat_customer);
		}else{
			Glide.with(context)
					.load(jxConversation.getLogoUrl())
                    .apply(new RequestOptions().placeholder(R.drawable.jx_ic_chat_customer))
					.into(viewholder.headImageView);
		}

		viewholder.titleView.setText(jxConversation.getSubject());

		// A null type, or a type not listed below, leaves the preview empty so no text from a
		// recycled row remains.
		if (jxConversation.getMessageType() != null){
			switch (jxConversation.getMessageType()) {
				case IMAGE:
					viewholder.lastMsgView.setText(context.getResources().getString(R.string.jx_image_message));
					break;
				case VIDEO:
					viewholder.lastMsgView.setText(context.getResources().getString(R.string.jx_video_message));
					break;
				case LOCATION:
					viewholder.lastMsgView.setText(context.getString(R.string.jx_location_message));
					break;
				case VOICE:
					viewholder.lastMsgView.setText(context.getResources().getString(R.string.jx_voice_message));
					break;
				case TEXT:

					// Only TEXT bodies are stripped of markup before smiley spans are built;
					// NOTIFICATION bodies are shown as they arrive.
					String body = delHmltTag(jxConversation.getBody());
					Spannable span = JXSmileUtils.getSmiledText(context, body);
					// 设置内容
					viewholder.lastMsgView.setText(span, TextView.BufferType.SPANNABLE);
					break;
				case FILE://文件类消息
					viewholder.lastMsgView.setText(context.getString(R.string.jx_file_message));
					break;
				case NOTIFICATION://通知消息
					viewholder.lastMsgView.setText(jxConversation.getBody());
					break;
				case RICHTEXT:
					viewholder.lastMsgView.setText(context.getResources().getString(R.string.jx_rich_message));
					break;
				default:
					viewholder.lastMsgView.setText("");
					break;
			}
		}else{
			viewholder.lastMsgView.setText("");
		}
		
		// 显示时间
		String timeStampString = JXCommonUtils.readableTimeDifferenceFull(context, jxConversation.getDate());
		viewholder.timeStampView.setText(timeStampString);
	}
	
	
	// 在记录的时候，如果解析到一个html的标签，则将标签中的内容过滤掉
	 private static final String REGEX_W = "<w[^>]*?>[\\s\\S]*?<\\/w[^>]*?>";  
	 /**
	  * The w, script and style patterns remove a whole element together with its content, without
	  * regard to case and across lines through [\s\S]. REGEX_HTML then drops any single remaining
	  * tag but keeps the text around it.
	  */
	 private static final String REGEX_SCRIPT = "<script[^>]*?>[\\s\\S]*?<\\/script>";  
	 private static final String REGEX_STYLE = "<style[^>]*?>[\\s\\S]*?<\\/style>";  
	 private static final String REGEX_HTML = "<[^>]+>";  
	 /**
	  * Removes all whitespace, not just line breaks, because the \s* alternative matches every run
	  * of spaces, tabs or newlines.
	  */
	 private static final String REGEX_SPACE = "\\s*|\t|\r|\n";
	 
	 /** 
     * 删除标签  
     */  
    public static String delHmltTag(String htmlStr) {  
        // Whole elements are removed first; stripping single tags first would leave script or
        // style contents in the text. Example: "<p>Hi <b>you</b></p><style>p{}</style>" loses the
        // style element, then the tags, giving "Hi you", and then the whitespace, giving "Hiyou".
        htmlStr = detHtmlTagByRegex(htmlStr, REGEX_W); // 过滤w标签  
        htmlStr = detHtmlTagByRegex(htmlStr, REGEX_SCRIPT); // 过滤script标签  
        htmlStr = detHtmlTagByRegex(htmlStr, REGEX_STYLE); // 过滤style标签  
        htmlStr = detHtmlTagByRegex(htmlStr, REGEX_HTML); // 过滤html标签  
        htmlStr = detHtmlTagByRegex(htmlStr, REGEX_SPACE); // 过滤空格回车标签  
        return htmlStr.replaceAll(" ", "").trim();// 返回文本字符串   
    } 
    
    private static String detHtmlTagByRegex(String html, String regex) {  
        String result = "";  
        // The pattern is compiled again on every call, so one delHmltTag call compiles five
        // patterns.
        Pattern p = java.util.regex.Pattern.compile(regex, Pattern.CASE_INSENSITIVE);  
        Matcher m = p.matcher(html);  
        result = m.replaceAll("");  
        return result;  
    }  
	 
	/**
	 * Holds a row's child views after the first lookup; getView stores it as the row's tag.
	 */
	static class Viewholder{
		ImageView headImageView;
		TextView unReadCountTextView;
		TextView titleView;
		TextView lastMsgView;
		TextView timeStampView;
		ImageView unReadImageView;
	}
}
