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
    private static final String TAG = "NearAdapter";

    private Context mContext;

    private ArrayList menuLst = null;

    private LayoutInflater mInflater;

    private int mSelector;

    private ImageView thrumb;

    private TextView title;

    private TextView count;

    private ListView lstView;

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
        return menuLst.get(position);
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        NearMenuWrapper wrapper = null;
        View row = null;

        if (convertView == null) {
            row = mInflater.inflate(R.layout.menu_item, null);
            wrapper = new NearMenuWrapper(row);
            row.setTag(wrapper);
        } else {
            row = convertView;
            wrapper = (NearMenuWrapper) row.getTag();
        }

        // Bind data to view
        HashMap menuMap = (HashMap) menuLst.get(position);

        thrumb = wrapper.getThrumb();
        thrumb.setImageResource(Integer.parseInt(menuMap.get(
                "menuIcon").toString()));
        title = wrapper.getTitle();
        title.setText(menuMap.get("menuName").toString());
        return row;
    }

    class NearMenuWrapper {
        public View base;

        public ImageView thrumb;

        public TextView title;

        public TextView count;

        public TextView desp;

        public NearMenuWrapper(View base) {
            this.base = base;
        }

        public ImageView getThrumb() {
            if (thrumb == null) {
                thrumb = (ImageView) base.findViewById(R.id.menu_icon);
            }
            return (thrumb);
        }

        public TextView getTitle() {
            if (title == null) {
                title = (TextView) base.findViewById(R.id.menu_name);
            }
            return (title);
        }
    }
}
