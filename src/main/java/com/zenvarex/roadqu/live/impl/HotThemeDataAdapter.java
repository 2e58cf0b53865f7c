/*
 * Binds a list of ThemeVO records to ListView rows that show each theme's name and a description
 * rendered from HTML. It uses the same recycling pattern as the other row adapters: a RowViewCache
 * in each row's tag keeps child lookups to once per row. An image loader is built in the
 * constructor, but row binding here sets only the two text views.
 */
package com.zenvarex.roadqu.live.impl;

import android.content.Context;
import android.text.Html;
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
import com.zenvarex.roadqu.vo.ThemeVO;

import java.util.ArrayList;

public class HotThemeDataAdapter extends BaseAdapter{

	private final static String TAG = "HotThemeDataAdapter";
	private Context mContext;
    private ListView mListView;
    private ArrayList<ThemeVO> mList;
    
    private LazyImageLoader mLazyImageLoader;
    private ImageView sightHead;
    private TextView name;
    private LinearLayout layoutDesc;
    private TextView desc;
    private TextView blogCount;
    private TextView visiteCount;

    private String filePath=Constants.ICON_PATH;
    
    public HotThemeDataAdapter(Context ctx,ListView listView){
    	this.mContext = ctx;
    	this.mListView = listView;
    	this.mLazyImageLoader = new LazyImageLoader(true,filePath);
    }
    
    /**
     * A null argument leaves the current list in place.
     */
    public void setDataSource(ArrayList<ThemeVO> list){
    	if(list!=null){
    		mList = list;
    	}
    }

	@Override
	public int getCount() {
		return (mList==null)?0:mList.size();
	}

	@Override
	public Object getItem(int position) {
		// A missing list or an out-of-range position yields null instead of throwing, whereas
		// getView indexes the list directly and relies on getCount to keep positions in range.
		return (mList!=null&&position>=0&&position<mList.size())?mList.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		RowViewCache viewCache;
		if(rowView == null){
			rowView = LinearLayout.inflate(mContext, R.layout.hot_theme_row, null);
			viewCache = new RowViewCache(rowView);
			rowView.setTag(viewCache);
		}
		else{
			viewCache = (RowViewCache)rowView.getTag();
		}
		ThemeVO row = mList.get(position);
		TextView themeName = viewCache.getThemeName();
		themeName.setText(row.getName());
		TextView themeDesc = viewCache.getThemeDesc();
		// Html.fromHtml turns markup in the description into styled text, so tags render rather
		// than appear literally.
		themeDesc.setText(Html.fromHtml(row.getDesc()));
		
		return rowView;
	}
	
	/**
	 * Finds the name and description views on first request and reuses them on later binds of the
	 * same row.
	 */
	public class RowViewCache{
		
		private TextView themeName;
		private TextView themeDesc;

		
		private View baseView;
		
		public RowViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getThemeName() {
			if(themeName==null)
				themeName = (TextView)baseView.findViewById(R.id.themeName);
			return themeName;
		}

		public TextView getThemeDesc() {
			if(themeDesc==null)
				themeDesc = (TextView)baseView.findViewById(R.id.themeDesc);
			return themeDesc;
		}

		
	}
}
