/*
 * Binds a list of AddressVO points to rows of a ListView and shows each point's name, shortened if
 * long. The address and the distance in metres are shown only when the ListView passed in has the
 * id near_pointLstView; otherwise those views are hidden. The list is held by reference and read
 * again on each getView. Rows are recycled through a NearWrapper kept in the row tag, which looks
 * up each child view once.
 */
package com.zenvarex.roadqu.nearby.impl;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvarex.roadqu.R;
import com.zenvarex.roadqu.vo.AddressVO;

import java.util.ArrayList;
import java.util.HashMap;

public class NearAdapter extends BaseAdapter {

	private static final String TAG = "NearAdapter";
	
	private ArrayList<AddressVO> addrLst = null;
	private Context mContext;
	private HashMap<Integer, View> m = new HashMap<Integer, View>();
	private LayoutInflater mInflater;  
	private int mSelector;   //位置
	/**
	 * These fields hold only the views of the row bound last, because getView reassigns them on
	 * every call.
	 */
	private TextView title, address ,distance;
	private ImageView addressIcon; 
	private ListView lstView;
	public NearAdapter(Context mContext, ArrayList<AddressVO> addrLst , ListView list) {
		this.mContext = mContext;
		this.addrLst = addrLst;
		this.lstView = list;
		mInflater = LayoutInflater.from(mContext);
		mSelector = 0;
	}

	public int getCount() {
		return null != addrLst ? addrLst.size() : 0;
	}

	public void setSelected(int pos) {
		mSelector = pos;
	}

	public Object getItem(int position) {
		return addrLst.get(position);
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView; 
		NearWrapper wrapper = null; 
		if (row == null) { 
			row = mInflater.inflate(R.layout.near_pointlist_item, null); 
			wrapper = new NearWrapper(row); 
			row.setTag(wrapper); 
		} else { 
			wrapper = (NearWrapper) row.getTag(); 
		}
		
		AddressVO addr = addrLst.get(position); 
		title = wrapper.getTitle();
		String text;
		// Names longer than 10 characters keep their first 10 and gain "...", so a 12-character
		// name is shown as 13 characters, while a 10-character name is shown whole.
		if (addr.getName().length() > 10) {
			text = addr.getName().substring(0,10)+"...";
		} else {
			text = addr.getName();
		}
		title.setText(text); //设置内容
		
		addressIcon = wrapper.getAddressIcon();
		address = wrapper.getAddress();
		distance = wrapper.getDistance();
		// The choice depends on the ListView and not on the row, so every row of one adapter takes
		// the same branch.
		if(lstView.getId() == R.id.near_pointLstView){
			address.setVisibility(View.VISIBLE);
			address.setText(addr.getNowAddress()); 
			// The cast truncates toward zero, so a geodist of 123.9 is shown as 123米.
			String sDistance = String.valueOf((int)addr.getGeodist());
			distance.setText(sDistance+"米"); 
		}else{
			// All recycled rows of an adapter on another ListView come through here, so the views
			// hidden here stay hidden.
			addressIcon.setVisibility(View.INVISIBLE);
			address.setVisibility(View.GONE);
			distance.setVisibility(View.GONE);
		}
		return row;
	}
	
	/**
	 * Caches the child views of one row; each getter calls findViewById only while its field is
	 * still null.
	 */
	class NearWrapper { 	
		public NearWrapper(View base) { 
			this.base = base; 
		} 	
		public View base; 

		public TextView title,address,distance;
		private ImageView addressIcon;
		public TextView getTitle() { 
			if (title == null) { 
				title = (TextView) base.findViewById(R.id.point_name); 
			} 
			return title; 
		} 
		public TextView getAddress() { 
			if (address == null) { 
				address = (TextView) base.findViewById(R.id.point_address); 
			} 
			return address; 
		} 

		public TextView getDistance() { 
			if (distance == null) { 
				distance = (TextView) base.findViewById(R.id.point_distance); 
			} 
			return distance; 
		} 

		public ImageView getAddressIcon() { 
			if (addressIcon == null) { 
				addressIcon = (ImageView) base.findViewById(R.id.address_icon); 
			} 
			return addressIcon; 
		} 
	} 
}
