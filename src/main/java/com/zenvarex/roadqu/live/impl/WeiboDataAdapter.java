/*
 * Binds each BlogVO of the caller's list to a blog_list_row: avatar, name, place, relative time,
 * type icon, text with emoticons shown as inline pictures, the first picture's thumbnail, and an
 * optional forwarded blog with its own text and thumbnail. Images come through LazyImageLoader.
 * Each ImageView is tagged with its URL, and an image that arrives late goes to whichever view in
 * the ListView still carries that tag. Rows are reused through convertView, so every part that can
 * be hidden is set again on each call.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.user.impl.UserImpl;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.EmotesConfig;
import com.zenvarex.roadqu.utils.Tools;
import com.zenvarex.roadqu.vo.BlogVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 微博列表：每条微博一行 blog_list_row，头像区域的点击交给 setListener 的监听器，
 * 它从 uIdText 读出用户id。
 */
public class WeiboDataAdapter extends BaseAdapter {
	/**
	 * Matches one bracketed token with no brackets inside it; "[a[b]]" yields only "[b]", and "[]"
	 * never matches.
	 */
	private static final Pattern EMOTE = Pattern.compile("\\[[^\\[\\]]+\\]");
	private ArrayList<BlogVO> mList;
	private Context mContext;
	/**
	 * Searched by tag when the loader calls back, to find the view that still wants the image.
	 */
	private ListView mListView;
	private LazyImageLoader mImageLoader;
	/**
	 * Read each time a row is bound, so rows bound before setListener keep the old value until
	 * they are bound again.
	 */
	private View.OnClickListener listener = null;

	public WeiboDataAdapter(Context ctx, ListView listView) {
		mContext = ctx;
		mListView = listView;
		mImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
	}

	/**
	 * 保留调用者的列表本身，调用者往里追加后 notifyDataSetChanged
	 */
	public void setDataSource(ArrayList<BlogVO> list) {
		mList = list;
	}

	public void setListener(View.OnClickListener listener) {
		this.listener = listener;
	}

	public int getCount() {
		return mList == null ? 0 : mList.size();
	}

	public Object getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is reused as is, so everything below, visibility included, must be set on
		// every call, or a reused row keeps the previous blog's state.
		View row = convertView != null ? convertView : View.inflate(mContext, R.layout.blog_list_row, null);
		BlogVO v = mList.get(position);

		((TextView) row.findViewById(R.id.uIdText)).setText(String.valueOf(v.getUid()));
		row.findViewById(R.id.head_layout).setOnClickListener(listener);
		loadImage((ImageView) row.findViewById(R.id.userImageIcon), v.getAvatar());
		((TextView) row.findViewById(R.id.lblUserTitle)).setText(v.getNickname());
		((TextView) row.findViewById(R.id.lblCurrentLocation)).setText(
				CString.isNullOrEmpty(v.getLocation()) ? "" : " 在 " + Html.fromHtml(v.getLocation()));
		((TextView) row.findViewById(R.id.lblDateTime)).setText(DateTime.getHowLongStr(new Date(v.getDateline())));

		ImageView typeIcon = (ImageView) row.findViewById(R.id.blogTypeThumbialImage);
		// A type missing from the map hides the icon.
		Integer icon = UserImpl.BLOG_TYPE_ICON_MAP.get(v.getTypeId());
		typeIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
		if (icon != null) {
			typeIcon.setImageResource(icon);
		}

		((TextView) row.findViewById(R.id.lblContent)).setText(withEmotes(v.getContent()));
		// Only blogs flagged ispic get a thumbnail; passing null hides the view.
		showThumbnail((ImageView) row.findViewById(R.id.thumbialImage), v.isIspic() ? v : null);

		BlogVO forward = v.getTransimitblog();
		row.findViewById(R.id.subLayout).setVisibility(forward == null ? View.GONE : View.VISIBLE);
		if (forward != null) {
			((TextView) row.findViewById(R.id.lblForwardContent)).setText(forward.getIsdelete()
					? mContext.getString(R.string.blog_isdelete)
					: withEmotes("@" + forward.getNickname() + ":" + forward.getContent()));
			showThumbnail((ImageView) row.findViewById(R.id.tweet_upload_pic2),
					forward.getIsdelete() ? null : forward);
		}

		((TextView) row.findViewById(R.id.lblSrc)).setText(
				CString.format(mContext.getString(R.string.menuSource), v.getSrctype()));
		((TextView) row.findViewById(R.id.lblForwardNums)).setText(String.valueOf(v.getTransmits()));
		((TextView) row.findViewById(R.id.lblCommentsNums)).setText(String.valueOf(v.getComments()));
		return row;
	}

	/**
	 * 第一张图片的缩略图，没有图片时不显示
	 */
	private void showThumbnail(ImageView image, BlogVO v) {
		// An empty pictrues list hides the view; only the first picture is loaded.
		boolean show = v != null && v.getPictrues().size() > 0;
		image.setVisibility(show ? View.VISIBLE : View.GONE);
		if (show) {
			loadImage(image, Tools.replacePicUrl(v.getPictrues().get(0).getUrl_pic()));
		}
	}

	private void loadImage(ImageView image, String url) {
		// The tag is set before the load because the callback finds the target by tag. If the row
		// was rebound to another URL in the meantime, the lookup misses and the image is dropped.
		// When two rows carry the same URL, findViewWithTag returns only the first of them.
		image.setTag(url);
		Drawable cached = mImageLoader.loadDrawable(url, new LazyImageLoader.LazyImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView byTag = (ImageView) mListView.findViewWithTag(imageUrl);
				if (byTag != null && imageDrawable != null) {
					byTag.setImageDrawable(imageDrawable);
				}
			}
		});
		// A drawable returned here is shown at once; otherwise the loading picture stays until the
		// callback sets one.
		if (cached == null) {
			image.setImageResource(R.drawable.loading);
		} else {
			image.setImageDrawable(cached);
		}
	}

	/**
	 * 文字中的表情 [名称] 显示为表情图片
	 */
	private CharSequence withEmotes(String text) {
		// The text is HTML-escaped first, so its own <, > and & show literally; brackets are not
		// escaped, so the tokens still match.
		Matcher m = EMOTE.matcher(TextUtils.htmlEncode(text));
		StringBuffer html = new StringBuffer();
		while (m.find()) {
			int id = EmotesConfig.getBitMapFileID(m.group());
			// "$0" puts an unknown token back unchanged. A known token becomes an img tag whose
			// src is the drawable id, for example "<img src='id'/>".
			m.appendReplacement(html, id == -1 ? "$0" : "<img src='" + id + "'/>");
		}
		m.appendTail(html);
		// imageGetter receives each src back and turns it into a drawable.
		return Html.fromHtml(html.toString(), imageGetter, null);
	}

	private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// Every src here is an id written by withEmotes, because the user's own markup was
			// escaped, so parseInt succeeds. The bounds are set to the intrinsic size; without
			// them the drawable has zero size and does not show.
			Drawable d = mContext.getResources().getDrawable(Integer.parseInt(source));
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};
}
