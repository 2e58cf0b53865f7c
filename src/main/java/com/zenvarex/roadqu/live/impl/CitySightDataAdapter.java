/*
 * Binds a list of SightVO entries to rows inflated from city_sight_row in a ListView. It uses a
 * RowViewCache kept in each row's tag. Each bind loads the sight avatar through a LazyImageLoader
 * and sets the name and address. It shows the impress text with double quotes removed and a
 * description capped at 20 characters. The impress and description sections are hidden when their
 * text is blank. When the image arrives later, the callback finds the target view by its URL tag
 * through the ListView.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.core.LazyImageLoader;
import com.zenvarex.roadqu.utils.Constants;
import com.zenvarex.roadqu.vo.SightVO;

import java.util.ArrayList;

public class CitySightDataAdapter extends BaseAdapter {
    private ArrayList<SightVO> mList;
    private Context mContext;
    private LazyImageLoader mLazyImageLoader;
    private ListView mListView;
    private String filePath = Constants.ICON_PATH;

    public CitySightDataAdapter(Context ctx, ListView listView) {
        mContext = ctx;
        mListView = listView;
        // The loader is built once with Constants.ICON_PATH from filePath and shared by all rows.
        mLazyImageLoader = new LazyImageLoader(true, filePath);
    }

    public void setDataSource(ArrayList<SightVO> list) {
        // A null argument is ignored, so the previously set list stays in place.
        if (list != null) {
            mList = list;
        }
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return (mList == null || position < 0 || position >= mList.size()) ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * These fields hold the views of whichever row was bound last; every getView call overwrites
     * them.
     */
    private ImageView sightHead;
    private TextView name;
    private TextView address;
    private LinearLayout layoutDesc;
    private TextView impress;
    private LinearLayout layoutImpress;
    private TextView desc;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        RowViewCache viewCache;
        if (rowView == null) {
            rowView = View.inflate(mContext, R.layout.city_sight_row, null);
            viewCache = new RowViewCache(rowView);
            rowView.setTag(viewCache);
        } else {
            viewCache = (RowViewCache) rowView.getTag();
        }
        SightVO row = mList.get(position);
        sightHead = viewCache.getSightHead();
        String photoUrl = row.getAvatar();
        // The URL tag is what the callback below uses to find this image view again.
        sightHead.setTag(photoUrl);
        sightHead.setImageResource(R.drawable.loading);

        Drawable cachedImage = mLazyImageLoader.loadDrawable(photoUrl, new LazyImageLoader.LazyImageCallback() {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                // The view is found through the ListView by tag, so a row recycled to a new URL is
                // not found. If several visible views carry the same URL, findViewWithTag returns
                // only the first one.
                ImageView imageViewByTag = (ImageView) mListView.findViewWithTag(imageUrl);
                if (imageViewByTag != null && imageDrawable != null) {
                    imageViewByTag.setImageDrawable(imageDrawable);
                }

            }
        });

        if (cachedImage == null) {
            sightHead.setImageResource(R.drawable.loading);
        } else {
            sightHead.setImageDrawable(cachedImage);
        }

        // Sight name
        name = viewCache.getSightName();
        name.setText(row.getName());

        // Sight address
        address = viewCache.getSightaddr();
        address.setText(row.getSightaddr());

        // Sight desc
        layoutDesc = viewCache.getLayout_desc();
        // Made visible on every bind because a recycled row may have had it hidden further down;
        // the blank check then hides it again if needed.
        layoutDesc.setVisibility(View.VISIBLE);

        // Sight impress
        impress = viewCache.getSightImpress();
        String strImpress = row.getImpress();
        // Every double quote is removed for display: "\"quiet\",\"green\"" shows as quiet,green.
        impress.setText(strImpress.replaceAll("\"", ""));

        // Hide layout_impress when there is no impress
        layoutImpress = viewCache.getLayout_impress();

        // The blank test uses the text before quote removal, so an impress of only "\"\"" keeps
        // the section visible with empty text.
        if (strImpress.trim().length() == 0) {
            layoutImpress.setVisibility(View.GONE);
        } else {
            layoutImpress.setVisibility(View.VISIBLE);
        }

        // Sight desc
        desc = viewCache.getSightDesc();
        String strDesc = row.getDescription();
        // A 25-character description becomes 20 characters plus "..." (23 in all). The blank test
        // runs after this, so text made only of spaces hides the section.
        if (strDesc.length() > 20) {
            strDesc = strDesc.substring(0, 20) + "...";
        }

        if (strDesc.trim().length() == 0) {
            layoutDesc.setVisibility(View.GONE);
        }

        desc.setText(strDesc);
        return rowView;
    }

    /**
     * Caches each child view of one row on first lookup; the distance view is fetched only when
     * getSightDistance is called.
     */
    public class RowViewCache {
        private View baseView;
        private ImageView sightHead;
        private TextView sightName;
        private TextView sightImpress;
        private TextView sightDistance;
        private TextView sightaddr;
        private TextView sightDesc;
        private LinearLayout layout_desc;
        private LinearLayout layout_impress;

        public RowViewCache(View v) {
            baseView = v;
        }

        public ImageView getSightHead() {
            if (sightHead == null) {
                sightHead = (ImageView) baseView.findViewById(R.id.sightHead);
            }

            return sightHead;
        }

        public TextView getSightName() {
            if (sightName == null) {
                sightName = (TextView) baseView.findViewById(R.id.sightName);
            }

            return sightName;
        }

        public TextView getSightImpress() {
            if (sightImpress == null) {
                sightImpress = (TextView) baseView
                        .findViewById(R.id.sightImpress);
            }

            return sightImpress;
        }

        public LinearLayout getLayout_impress() {
            if (layout_impress == null) {
                layout_impress = (LinearLayout) baseView
                        .findViewById(R.id.layout_impress);
            }

            return layout_impress;
        }

        public TextView getSightDistance() {
            if (sightDistance == null) {
                sightDistance = (TextView) baseView
                        .findViewById(R.id.sightDistance);
            }

            return sightDistance;
        }

        public LinearLayout getLayout_desc() {
            if (layout_desc == null) {
                layout_desc = (LinearLayout) baseView.findViewById(R.id.layout_desc);
            }

            return layout_desc;
        }

        public TextView getSightaddr() {
            if (sightaddr == null) {
                sightaddr = (TextView) baseView.findViewById(R.id.sightaddr);
            }

            return sightaddr;
        }

        public TextView getSightDesc() {
            if (sightDesc == null) {
                sightDesc = (TextView) baseView.findViewById(R.id.sightDesc);
            }

            return sightDesc;
        }
    }
}
