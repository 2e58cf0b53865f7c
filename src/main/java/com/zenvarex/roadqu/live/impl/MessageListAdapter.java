/*
 * Binds MessageVO items to mention_message_row views and turns each message's plain text into
 * clickable rich text. getView reuses rows through MessageRowViewCache and starts a
 * LazyImageLoader avatar load. It then clears the content view and lets setHtmlData append the
 * message piece by piece: emote codes in brackets become image: anchors, #…# pairs become theme:
 * anchors, and @names become nickname: anchors. setTextViewStyle then rewrites those anchors into
 * 30x30 ImageSpans or MyURLSpans. MyURLSpan's click handler stores values in RoadQuContext and
 * starts the matching activity. The listeners and messageType are read on every bind, so they
 * should be set before rows are drawn.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.LinkBlogActivity;
import com.zenvarex.roadqu.LocationPofileActivity;
import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.UserPofileActivity;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.EmotesConfig;
import com.zenvarex.roadqu.utils.RoadQuContext;
import com.zenvarex.roadqu.vo.MessageVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MessageListAdapter extends BaseAdapter {
	private static final String TAG = "MessageListAdapter";
	OnClickListener listener = null; 
	OnClickListener deletelistener = null;
	OnClickListener replylistener = null;
	/**
	 * Static so that the static MyURLSpan can start activities; it holds the context passed to the
	 * most recently constructed adapter.
	 */
	private static Context mContext;
	private ArrayList<MessageVO> mList;
	private String filePath = Constants.ICON_PATH;
	private LazyImageLoader mLazyImageLoader;
	private ListView mListView;
	/**
	 * Only 0 keeps the reply button and its separator; any other value, including the default -1,
	 * hides them in getView.
	 */
	private int messageType = -1;
	static final String mimeType = "text/html";
    static final String encoding = "utf-8";
    
    /**
     * Treats an Html img source string as a drawable resource id, parsed as an integer, and bounds
     * the drawable to 30x30; a non-numeric source makes parseInt throw.
     */
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable d = mContext.getResources().getDrawable(id);
            d.setBounds(0, 0, 30, 30);
            return d;
        }
    };
	
	public MessageListAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mLazyImageLoader = new LazyImageLoader(true,filePath);
	}
	
	/**
	 * A null list is ignored, so the previously bound list stays; the list is held by reference,
	 * so later changes to it show on the next bind.
	 */
	public void setDataSource(ArrayList<MessageVO> list) {
		if(list != null) {
			mList = list;
		}
	}
	
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	public void setListener(OnClickListener listener) {
		this.listener = listener;
	}

	public void setDeletelistener(OnClickListener deletelistener) {
		this.deletelistener = deletelistener;
	}

	public void setReplylistener(OnClickListener replylistener) {
		this.replylistener = replylistener;
	}

	@Override
	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for any position outside the list, or when no list has been set, rather
		// than throwing.
		if(mList != null && position >= 0 && position < mList.size()) {
			return mList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		MessageRowViewCache viewCache;
		// A new row is inflated only when the ListView offers no recycled view; the cache rides in
		// the view's tag so reused rows skip the lookups.
		if(rowView == null) {
			rowView = View.inflate(mContext, R.layout.mention_message_row, null);
			viewCache = new MessageRowViewCache(rowView);
			rowView.setTag(viewCache);
		} else {
			viewCache = (MessageRowViewCache)rowView.getTag();
		}
		
		MessageVO row = mList.get(position);
		
		LinearLayout headlayout = viewCache.getHeadlayout();
		headlayout.setOnClickListener(listener);
		
		String imageUrl = row.getAvatar();//头像URL
		ImageView imageView = viewCache.getAvatar();
		// Tagging the view with its URL lets the async callback check that this possibly recycled
		// view still shows the same row before setting the image; without it a late load could
		// paint another row's avatar.
		imageView.setTag(imageUrl);
		imageView.setImageResource(R.drawable.loading);
		Drawable cachedImage = mLazyImageLoader.loadDrawable(imageUrl, new LazyImageLoader.LazyImageCallback() {
			@Override
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				if (imageUrl.equals(imageView.getTag()) && imageDrawable != null) {
					imageView.setImageDrawable(imageDrawable);
				}
			}
		});
		// loadDrawable returns a drawable at once when it already has one; otherwise the loading
		// placeholder stays until the callback fires.
		if (cachedImage == null) {
			imageView.setImageResource(R.drawable.loading);
		} else {
			imageView.setImageDrawable(cachedImage);
		}
		
		TextView uIdText = viewCache.getuIdText();
		uIdText.setText(row.getUid());//用户uid
		
		TextView nickname = viewCache.getNickName();
		nickname.setText(row.getNickName());//用户昵称
		
		TextView message = viewCache.getContent();
		// Clearing is required because setHtmlData only appends; a recycled row would otherwise
		// keep the previous message's text in front of the new one.
		message.setText("");//消息内容

		setHtmlData(row.getMessage(),message);

		// Must run after setHtmlData, since it reads the anchor spans that the Html conversion
		// left in the text.
		setTextViewStyle(message);
		
		TextView dateline = viewCache.getDate();
		Calendar calendar = Calendar.getInstance();
		// The dateline is read as epoch milliseconds; the pattern gives month-day plus hour:minute
		// on a 12-hour clock with no AM/PM marker.
		calendar.setTimeInMillis(row.getDateline());//消息发送时间
		String time = new SimpleDateFormat("MM-dd hh:mm").format(calendar.getTime());
		dateline.setText(time);
		
		TextView btnDelete = viewCache.getBtnDelete();
		btnDelete.setOnClickListener(deletelistener);
		// The view id is replaced by the row position so the shared delete listener can tell from
		// getId() which row was tapped; the reply button gets the same treatment.
		btnDelete.setId(position);
		
		if(messageType == 0) {
			TextView btnReply = viewCache.getBtnReply();
			btnReply.setOnClickListener(replylistener);
			btnReply.setId(position);
		} else {
			TextView btnsprit = viewCache.getBtnsprit();
			btnsprit.setVisibility(View.GONE);
			
			TextView btnReply = viewCache.getBtnReply();
			btnReply.setVisibility(View.GONE);
		}
		
		return rowView;
	}

	/**
	 * Appends value to mytext one bracket group at a time. For "hi [x] yo", begin is 3, temp is
	 * "x] yo" and end is 1. If EmotesConfig maps "[x]" to an id, "hi " is appended as decoded
	 * HTML, followed by an anchor image:id:id whose text is the id. Otherwise "hi [x]" is appended
	 * as decoded text. The rest, " yo", goes through a recursive call, and a remainder that is
	 * only whitespace is dropped.
	 */
	private void setHtmlData(String value, TextView mytext) {
		String temp;
		
		int begin = value.indexOf("[");
		if(begin != -1){
			if(begin + 1 <= value.length()) {
				temp = value.substring(begin + 1,value.length());
			} else {
				temp = "";
			}
			
			int end = temp.indexOf("]");
			if(end != -1){
				
				String iconDesc = "[" + temp.substring(0,end) + "]";
				int bitMapFileId = EmotesConfig.getBitMapFileID(iconDesc);
				if(bitMapFileId != -1) {
					String text = value.substring(0, begin);
					if(!text.equalsIgnoreCase("")) {
						String htmlText = decodeThemeData(text);
						mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));
					}
					
					mytext.append(Html.fromHtml("<a style=\"color:red;\" href=\"image:" + bitMapFileId + ":" + bitMapFileId +"\">" + bitMapFileId + "</a>"));
				} else {
					// begin + end + 2 is the index just past the ']' in value, because temp starts
					// at begin + 1; for "a[x]b" that is 4, giving "a[x]".
					String text = value.substring(0, begin + end + 2);
					if(!text.equalsIgnoreCase("")) {
						String htmlText = decodeThemeData(text);
						mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));
					}
				}
				
				String nextString = temp.substring(end + 1, temp.length());
				if(!nextString.trim().equals("")) {
					setHtmlData(nextString, mytext);
				}
			} else {
				// There is no closing bracket after the '[', so the whole value, bracket included,
				// is decoded and appended as ordinary text.
				String htmlText = decodeThemeData(value);
				mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));
			}
		} else {
			String htmlText = decodeThemeData(value);
			mytext.append(Html.fromHtml(decodeUserNameData(htmlText)));
		}
	}
	
	/**
	 * Wraps each #…# pair in an anchor with href theme:name:name, keeping the hashes in the
	 * visible text. For "go #trip# now", first is "go ", center is "trip" and last is " now",
	 * which the recursion returns unchanged. A lone '#' without a partner is left as it is.
	 */
	private String decodeThemeData(String value) {
		String valueTemp;
		
		int begin = value.indexOf("#");
		if(begin != -1){
			if(begin + 1 <= value.length()) {
				valueTemp = value.substring(begin + 1,value.length());
			} else {
				valueTemp = "";
			}
			
			int end = valueTemp.indexOf("#");
			if(end != -1){
				String first = value.substring(0, begin);
				
				String center = valueTemp.substring(0, end);
				center = "<a style=\"color:red;\" href=\"theme:" + center + ":" + center + "\">#" + center + "#</a>";
				
				String last;
				if(end + 1 < valueTemp.length()){
					last = valueTemp.substring(end + 1, valueTemp.length());
				} else {
					last = "";
				}
				
				String text = first + center;
				
				if(last.trim().length() > 0) {
					text = text + decodeThemeData(last);
				}
				
				return text;
			}
		}
		
		return value;
	}
	
	private String decodeUserNameData(String value) {
		String temp;
		
		int begin = value.indexOf("@");

		if(begin != -1){
			if(begin + 1 <= value.length()) {
				temp = value.substring(begin + 1,value.length());
			} else {
				temp = "";
			}
			
			int end = this.getUserNameEnd(temp);
			if(end != -1){
				String first = value.substring(0, begin);
				
				String center = temp.substring(0, end + 1);
				// Swapping out ':' matters because MyURLSpan splits the href on ':' to pick out
				// the uid and nickname fields.
				center = center.replaceAll(":", " ");
				String lastValue;
				if(end + 1 < temp.length()){
					lastValue = temp.substring(end + 1, temp.length());
				} else {
					lastValue = "";
				}
				
				center = "<a style=\"color:red;\" href=\"nickname:" + center + ":" + center + "\">@" + center + "</a>";
				String text = first + center;
				
				if(lastValue.trim().length() > 0) {
					text = text + decodeUserNameData(lastValue);
				}
				
				return text;
			}
		}
		
		return value;
	}

	/**
	 * Returns the index of the first space, comma or colon, in ASCII or full-width form, or -1
	 * when none occurs.
	 */
	private int getUserNameEnd(String temp) {
		
		for (int i = 0; i < temp.length(); i++) {
			char ca = temp.charAt(i);
			String endChar = String.valueOf(ca);
			if(endChar.equals(" ") || endChar.equals(":") || endChar.equals(",") 
					|| endChar.equals(" ") || endChar.equals("：") || endChar.equals("，")) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Copies the text and clears every span from the copy, so only the anchors are rebuilt and any
	 * other Html styling is lost. Each image: anchor that EmotesConfig accepts has its resource
	 * decoded and scaled to 30x30; a 60x45 bitmap, for example, gets factors 0.5 and about 0.667.
	 * The resulting ImageSpan covers the anchor's id text. All other anchors become MyURLSpan over
	 * the same range.
	 */
	private void setTextViewStyle(TextView tv) {
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        
        CharSequence text = tv.getText();
        if (text instanceof Spannable) {
            
            int end = text.length();
            Spannable sp = (Spannable) tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);   
            
            style.clearSpans();
            for(URLSpan url : urls) {
            	
            	String spanUrl = url.getURL();
            	String spanType = spanUrl.split(":")[0];
            	MyURLSpan myURLSpan = new MyURLSpan(spanUrl);
            	
		        if(spanType.equalsIgnoreCase("image") && EmotesConfig.isEmoteLink(spanUrl)){
		    		Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),Integer.parseInt(spanUrl.split(":")[1]));
		    		int width = bm.getWidth();
		    		int height = bm.getHeight();
		    		int newWidth = 30;
		    		int newHeight = 30;
		    		float scaleWidth = ((float) newWidth) / width;
		    		float scaleHeight = ((float) newHeight) / height;
		    		Matrix matrix = new Matrix();
		    		matrix.postScale(scaleWidth, scaleHeight);
		    		
		    		Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0,
		    		width, height, matrix, true);
		    		
		    		ImageSpan imgSpan = new ImageSpan(resizedBitmap, ImageSpan.ALIGN_BOTTOM);
		    		style.setSpan(imgSpan, sp.getSpanStart(url), sp.getSpanEnd(url),Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            } else {
	            	style.setSpan(myURLSpan, sp.getSpanStart(url), sp.getSpanEnd(url), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            }
            }
            tv.setText(style);     
        }  
    }
	
	/**
	 * Handles taps on rewritten anchors by splitting the URL on ':' and choosing the target from
	 * the first field.
	 */
	private static class MyURLSpan extends ClickableSpan {

		private String mUrl;
		MyURLSpan(String url) {
			mUrl = url;
		}

		@Override
		public void onClick(View widget) {
			Log.d(TAG, "MyURLSpan>>>>>>>>>>>>>>>>>>" + mUrl);
			
			Intent it=new Intent();
			widget.setBackgroundColor(Color.parseColor("#00000000"));
			String[] info = mUrl.split(":");
			// For nickname:uid:name, info[1] becomes the uid and info[2] is trimmed and stripped
			// by format to become the nickname. These are stored in RoadQuContext before
			// startActivity.
			if(info[0].equalsIgnoreCase("nickname")) {
				RoadQuContext.userPofileUid = info[1];
				RoadQuContext.userPofileNickName = format(info[2].trim());
				RoadQuContext.userPofileFrom = "detail";
				it.setClass(mContext, UserPofileActivity.class);
				mContext.startActivity(it);
			} else if(info[0].indexOf("poi") != -1) {
				int index = info[0].lastIndexOf("/");
				String lid = info[0].substring(index + 1,info[0].length());
				
				RoadQuContext.locationPofileLid = lid;
				it.setClass(mContext, LocationPofileActivity.class);
				mContext.startActivity(it);
			} else if(info[0].equalsIgnoreCase("theme")) {
				it.setClass(mContext, LinkBlogActivity.class);
				RoadQuContext.linkUrl = mUrl;
				RoadQuContext.linkFrom = "detail";
				mContext.startActivity(it);
			}
		}
		
		/**
		 * Removes spaces, commas, colons and semicolons, in ASCII and full-width forms.
		 */
		private String format(String value) {
			return value.replaceAll(" ", "").replaceAll(":", "").replaceAll(",", "").replaceAll(" ", "")
					.replaceAll("：", "").replaceAll("，", "").replaceAll(";", "").replaceAll("；", "");
		}
	}
	
	/**
	 * Looks up each child view of a row the first time it is asked for and keeps it, so recycled
	 * rows avoid repeated findViewById calls.
	 */
	private final class MessageRowViewCache {
		private View baseView;
		private ImageView avatar;
		private TextView uIdText;
		private TextView nickName;
		private TextView message;
		private TextView dateline;
		private LinearLayout headlayout;
		
		private TextView btnsprit;//分隔符
		private TextView btnDelete;//删除
		private TextView btnReply;//回复
		
		public MessageRowViewCache(View v) {
			this.baseView = v;
		}

		public LinearLayout getHeadlayout() {
			if(headlayout == null) {
				headlayout = (LinearLayout)baseView.findViewById(R.id.head_layout);
			}
			return headlayout;
		}
		
		public ImageView getAvatar() {
			if(avatar == null) {
				avatar = (ImageView)baseView.findViewById(R.id.avatar);
			}
			return avatar;
		}

		public TextView getuIdText() {
			if(uIdText == null) {
				uIdText = (TextView)baseView.findViewById(R.id.uIdText);
			}
			return uIdText;
		}

		public TextView getNickName() {
			if(nickName == null) {
				nickName = (TextView)baseView.findViewById(R.id.nickName);
			}
			return nickName;
		}

		public TextView getContent() {
			if(message == null) {
				message = (TextView)baseView.findViewById(R.id.content);
			}
			return message;
		}

		public TextView getDate() {
			if(dateline == null) {
				dateline = (TextView)baseView.findViewById(R.id.date);
			}
			return dateline;
		}

		public TextView getBtnDelete() {
			if(btnDelete == null) {
				btnDelete = (TextView)baseView.findViewById(R.id.btnDelete);
			}
			return btnDelete;
		}
		
		public TextView getBtnsprit() {
			if(btnsprit == null) {
				btnsprit = (TextView)baseView.findViewById(R.id.btnsprit);
			}
			return btnsprit;
		}

		public TextView getBtnReply() {
			if(btnReply == null) {
				btnReply = (TextView)baseView.findViewById(R.id.btnReply);
			}
			return btnReply;
		}
		
	}
}
