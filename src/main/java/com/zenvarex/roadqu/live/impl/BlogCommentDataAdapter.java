/*
 * Binds a list of BlogCommentVO entries to rows inflated from blog_list_row, for display inside a
 * LinearLayoutForListView. getView reuses recycled rows and reaches their child views through a
 * BlogCommentViewCache kept in each row's tag. Avatars load through one shared LazyImageLoader,
 * and each image view is tagged with its URL so late results go only to the row that still wants
 * them. The comment text is capped at 140 characters and passed to setHtmlData, which turns
 * bracketed tokens known to EmotesConfig into inline images. setDataSource must supply a list
 * before rows can be bound; with no list, getCount reports zero.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.utils.CString;
import com.zenvarex.roadqu.utils.DateTime;
import com.zenvarex.roadqu.utils.EmotesConfig;
import com.zenvarex.roadqu.utils.LinearLayoutForListView;
import com.zenvarex.roadqu.vo.BlogCommentVO;

import java.util.ArrayList;
import java.util.Date;

public class BlogCommentDataAdapter extends BaseAdapter {
    private static final String TAG = "BlogCommentDataAdapter";
    /**
     * Holds the caller's list itself rather than a copy, so edits the caller makes to it show up
     * on the next bind.
     */
    private ArrayList<BlogCommentVO> mList;
    private Context mContext;
    private LazyImageLoader mAsyncImageLoader;
    private LinearLayoutForListView mListView;
    /**
     * Package-private and null until setListener is called. The one instance is attached to every
     * row's head layout and receives only the clicked view.
     */
    View.OnClickListener listener = null;

    public BlogCommentDataAdapter(Context ctx, LinearLayoutForListView listview) {
        mContext = ctx;
        mListView = listview;
        // One loader instance serves every row this adapter binds.
        mAsyncImageLoader = new LazyImageLoader(true, Constants.ICON_PATH);
    }

    public void setDataSource(ArrayList<BlogCommentVO> list) {
        mList = list;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public ArrayList<BlogCommentVO> getDataSource() {
        return mList;
    }

    public int getCount() {
        // A null list counts as empty, so nothing is bound before setDataSource is called.
        return mList == null ? 0 : mList.size();
    }

    public Object getItem(int position) {
        // Returns null for out-of-range positions instead of throwing.
        return (mList == null || position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    public long getItemId(int position) {
        // Ids are just positions, so they change whenever the list is reordered or edited.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        BlogCommentViewCache viewCache;

        // A new row is inflated only when there is no recycled view; recycled rows keep their
        // cache object in the tag.
        if (rowView == null) {
            rowView = View.inflate(mContext, R.layout.blog_list_row, null);
            viewCache = new BlogCommentViewCache(rowView);
            rowView.setTag(viewCache);
        } else {
            viewCache = (BlogCommentViewCache) rowView.getTag();
        }

        // The list is read without a null check, which relies on getView running only for
        // positions below getCount.
        BlogCommentVO row = mList.get(position);
        TextView uIdText = viewCache.getUIdText();
        uIdText.setText(String.valueOf(row.getUid()));

        LinearLayout head_layout = viewCache.getHeadLayout();
        head_layout.setOnClickListener(listener);

        String imageUrl = row.getAvatar();
        ImageView imagePhotoShow = viewCache.getUserHeadImage();
        // The URL is set as the tag before loading so the async callback can tell that this view
        // still shows it; several rows may share one URL. Once a recycled row is given a new URL,
        // a late result for its old URL leaves it alone.
        imagePhotoShow.setTag(imageUrl);
        // The placeholder shows until either the loader returns a drawable or the callback
        // delivers one.
        imagePhotoShow.setImageResource(R.drawable.loading);
        Drawable cachedImage = mAsyncImageLoader.loadDrawable(imageUrl,
                new LazyImageLoader.LazyImageCallback() {

                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        // The callback compares against the current tag, so a recycled row that
                        // now shows a different avatar URL ignores this result.
                        if (imageUrl.equals(imagePhotoShow.getTag()) && imageDrawable != null) {
                            imagePhotoShow.setImageDrawable(imageDrawable);
                        }
                    }
                });
        // A non-null return is used at once; null means the image is still on its way through the
        // callback.
        if (cachedImage == null) {
            imagePhotoShow.setImageResource(R.drawable.loading);
        } else {
            imagePhotoShow.setImageDrawable(cachedImage);
        }
        // Comment rows never show the thumbnail, and the view is hidden again on every bind
        // because rows are recycled.
        viewCache.getThumbnailImage().setVisibility(View.GONE);

        TextView text = viewCache.getUserName();
        text.setText(row.getNickname());

        text = viewCache.getDateTime();
        // new Date(long) treats its argument as milliseconds since the epoch, so the dateline must
        // use that unit.
        text.setText(DateTime.getHowLongStr(new Date(row.getDateline())));

        text = viewCache.getContent();
        // The content view is cleared first because setHtmlData only appends; otherwise a recycled
        // row would keep its old comment.
        text.setText("");

        String tempContent = row.getComment();
        // A 150-character comment becomes its first 140 characters plus "..." (143 in all). A cut
        // that splits a bracketed token leaves a "[" with no "]", which setHtmlData then appends
        // as plain text.
        if (tempContent.length() > 140) {
            tempContent = tempContent.substring(0, 140) + "...";
        }

        setHtmlData(tempContent, text);

        text = viewCache.getFormSrc();
        text.setText(CString.format(mContext.getString(R.string.menuSource), row.getSrctype()));
        return rowView;
    }

    /**
     * Each getter finds its child view on first use and keeps it, so findViewById runs at most
     * once per child for each inflated row.
     */
    public class BlogCommentViewCache {
        private View baseView;
        private ImageView thumbnailImageShow;
        private ImageView imageThumbForward;
        private ImageView imageThumbComment;
        private ImageView userImageHeard;
        private TextView lblUserName;
        private TextView lblDateTime;
        private TextView lblContent;
        private TextView lblForwardContent;
        private TextView lblSrc;
        private TextView lblCommentCount;
        private TextView lblForwardCount;
        private LinearLayout headLayout;
        private TextView uIdText;

        public LinearLayout getHeadLayout() {
            if (headLayout == null) {
                headLayout = (LinearLayout) baseView.findViewById(R.id.head_layout);
            }
            return headLayout;
        }
        public TextView getUIdText() {
            if (uIdText == null) {
                uIdText = (TextView) baseView.findViewById(R.id.uIdText);
            }
            return uIdText;
        }
        public BlogCommentViewCache(View v) {
            baseView = v;
        }

        public ImageView getThumbnailImage() {
            if (thumbnailImageShow == null) {
                thumbnailImageShow = (ImageView) baseView.findViewById(R.id.thumbialImage);
            }
            return thumbnailImageShow;
        }

        public ImageView getUserHeadImage() {
            if (userImageHeard == null) {
                userImageHeard = (ImageView) baseView.findViewById(R.id.userImageIcon);
            }
            return userImageHeard;
        }

        public TextView getUserName() {
            if (lblUserName == null) {
                lblUserName = (TextView) baseView.findViewById(R.id.lblUserTitle);
            }
            return lblUserName;
        }

        public TextView getDateTime() {
            if (lblDateTime == null) {
                lblDateTime = (TextView) baseView.findViewById(R.id.lblDateTime);
            }
            return lblDateTime;
        }

        public TextView getContent() {
            if (lblContent == null) {
                lblContent = (TextView) baseView.findViewById(R.id.lblContent);
            }
            return lblContent;
        }

        public TextView getForwardContent() {
            if (lblForwardContent == null) {
                lblForwardContent = (TextView) baseView.findViewById(R.id.lblForwardContent);
            }
            return lblForwardContent;
        }

        public TextView getFormSrc() {
            if (lblSrc == null) {
                lblSrc = (TextView) baseView.findViewById(R.id.lblSrc);
            }
            return lblSrc;
        }

        public TextView getCommentCount() {
            if (lblCommentCount == null) {
                lblCommentCount = (TextView) baseView.findViewById(R.id.lblCommentsNums);
            }
            return lblCommentCount;
        }

        public TextView getForwardCount() {
            if (lblForwardCount == null) {
                lblForwardCount = (TextView) baseView.findViewById(R.id.lblForwardNums);
            }
            return lblForwardCount;
        }
    }

    // below content is about Html show
    Html.ImageGetter imageGetter = new Html.ImageGetter() {
        // The source is the decimal resource id that setHtmlData writes into the img tag, parsed
        // back here. The bounds are set to the drawable's intrinsic size so that Html places the
        // image at its natural size.
        public Drawable getDrawable(String source) {
            int id = Integer.parseInt(source);
            Drawable d = mContext.getResources().getDrawable(id);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }
    };

    /**
     * Handles the first "[" and the first "]" after it, then recurses on the rest. For "ab[x]cd",
     * where "[x]" maps to an id, it appends "ab", then the image, then recurses on "cd". If "[x]"
     * does not map, it appends "ab[x]" and recurses on "cd". A "[" without a later "]" makes the
     * whole value plain text.
     */
    private void setHtmlData(String value, TextView mytext) {
        int nBegin = 0;
        int nEnd = 0;
        String nexString = "";
        nBegin = value.indexOf("[");
        nEnd = value.indexOf("]", nBegin);
        if (nBegin != -1 && nEnd != -1) {
            // Get string
            String inputString = value.substring(nBegin, nEnd + 1);

            // Try to get bitmapID
            int bitMapFileId = EmotesConfig.getBitMapFileID(inputString);
            if (bitMapFileId != -1)// The input string contain emotes
            {
                String text = value.substring(0, nBegin);
                if (!text.equalsIgnoreCase("")) {
                    mytext.append(text);
                }
                mytext.append(Html.fromHtml(
                        "<img src='" + bitMapFileId + "'/>", imageGetter,
                        null));
            } else {
                String text = value.substring(0, nEnd + 1);
                if (!text.equalsIgnoreCase("")) {
                    mytext.append(text);
                }
            }
            // A remainder that is empty or only whitespace is dropped by the trim check below, so
            // trailing spaces after the last token never reach the view.
            nexString = value.substring(nEnd + 1, value.length());
        } else {
            mytext.append(value);
        }

        if (!nexString.trim().equals("")) {
            setHtmlData(nexString, mytext);
        }
    }
}
