/*
 * Feeds a ListView from a list of HashMaps, where each row shows the drawable id stored under
 * "menuIcon" and the text stored under "menuName". Rows are inflated from menu_item only when the
 * list hands no view to reuse. A MenuWrapper is kept in each row's tag so that the row's child
 * views are looked up once and then reused on every later bind.
 */
package com.zenvarex.roadqu.user.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MenuAdapter extends BaseAdapter {
    private static final String TAG = "MenuAdapter";

    private Context mContext;

    /**
     * Raw HashMap items; a null list makes getCount report zero rows instead of throwing.
     */
    private ArrayList menuLst = null;

    private LayoutInflater mInflater;

    /**
     * Position last passed to setSelected; starts at 0 in the constructor.
     */
    private int mSelector;

    private ImageView thumb;

    private TextView title;

    private TextView count;

    private ListView lstView;

    /**
     * Stores the caller's list itself rather than a copy.
     */
    public MenuAdapter(Context context, ArrayList customList, ListView listView) {
        mContext = context;
        menuLst = customList;
        mInflater = LayoutInflater.from(context);
        mSelector = 0;
    }

    public int getCount() {
        if (null != menuLst) {
            return menuLst.size();
        } else {
            return 0;
        }
    }

    public void setSelected(int position) {
        mSelector = position;
    }

    public Object getItem(int position) {
        // Needs a non-null list and a position below getCount(), or the list lookup throws.
        return menuLst.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        MenuWrapper wrapper = null;
        View row = null;

        // A null convertView means there is no row to recycle, so a new one is inflated and given
        // a wrapper; a recycled row already carries its wrapper in the tag.
        if (convertView == null) {
            row = mInflater.inflate(R.layout.menu_item, null);
            wrapper = new MenuWrapper(row);
            row.setTag(wrapper);
        } else {
            row = convertView;
            wrapper = (MenuWrapper) row.getTag();
        }

        // Bind data to view
        HashMap menuMap = (HashMap) menuLst.get(position);

        thumb = wrapper.getThumb();
        // The "menuIcon" value must print as a decimal resource id, such as an Integer; a missing
        // key throws NullPointerException and non-numeric text throws NumberFormatException.
        thumb.setImageResource(Integer.parseInt(menuMap.get(
                "menuIcon").toString()));
        title = wrapper.getTitle();
        title.setText(menuMap.get("menuName").toString());
        return row;
    }

    /**
     * Each getter calls findViewById only on first use and returns the stored view afterwards.
     */
    class MenuWrapper {
        public View base;

        public ImageView thumb;

        public TextView title;

        public TextView count;

        public TextView desp;

        public MenuWrapper(View base) {
            this.base = base;
        }

        public ImageView getThumb() {
            if (thumb == null) {
                thumb = (ImageView) base.findViewById(R.id.menu_icon);
            }
            return thumb;
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView) base.findViewById(R.id.menu_name);
            }
            return title;
        }
    }
}
