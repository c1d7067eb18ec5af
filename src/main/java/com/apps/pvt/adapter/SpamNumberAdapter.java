/*
 * Supplies one row per SpamModel in the list given to the constructor, showing the entry's name
 * and phone number and a remove icon. A missing name is replaced by the unknown_number string.
 * Taps on the icon are passed to an optional OnSpamRemoveListener, together with the id of that
 * row's entry. Rows are recycled: the views found on first inflation are cached in a ViewHolder
 * stored as the row's tag.
 */
package com.apps.pvt.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.apps.pvt.floatsms.R;
import com.apps.pvt.listener.OnSpamRemoveListener;
import com.apps.pvt.model.SpamModel;

import java.util.ArrayList;

public class SpamNumberAdapter extends ArrayAdapter<SpamModel>
{
	Context mContext;
	/**
	 * Read by position in getView; it is the same list object that was handed to the constructor
	 * and to super.
	 */
	ArrayList<SpamModel> mSpam;
	/**
	 * May remain null, in which case taps on the remove icon do nothing.
	 */
	OnSpamRemoveListener mOnRemoveSpamListener;

	public SpamNumberAdapter(Context pContext, ArrayList<SpamModel> pSpams)
	{
		super(pContext, R.layout.theme_color_grid_item, pSpams);
		mContext = pContext;
		mSpam = pSpams;
	}

	public void setOnRemoveSpamListener(OnSpamRemoveListener pListener)
	{
		mOnRemoveSpamListener = pListener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A row is inflated only when no recycled view is offered; recycled rows take their cached
		// child views from the tag instead of calling findViewById again.
		if (convertView == null)
		{
			holder = new ViewHolder();
			LayoutInflater inflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflator.inflate(R.layout.spam_number_list_item, parent, false);
			holder.mName = (TextView) convertView.findViewById(R.id.spam_name);
			holder.mNumber = (TextView) convertView.findViewById(R.id.spam_number);
			holder.mRemoveButton = (ImageView) convertView.findViewById(R.id.remove_spam_button);
			convertView.setTag(holder);
		}
		else
			holder = (ViewHolder) convertView.getTag();

		String _name = mSpam.get(position).getName();
		// Both null and "" fall back to the unknown_number resource, so the name field is never
		// left blank.
		if (_name == null || _name.isEmpty()) 
			_name = mContext.getResources().getString(R.string.unknown_number);
		holder.mName.setText(_name);
		holder.mNumber.setText(mSpam.get(position).getPhoneNumber());
		// The entry id travels on the button's tag, so the click handler reads it from the clicked
		// view instead of capturing a position that may be stale once the row is recycled.
		holder.mRemoveButton.setTag(mSpam.get(position).getId());
		holder.mRemoveButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The tag is cast back to Long before it is passed to the listener.
				if (mOnRemoveSpamListener != null)
					mOnRemoveSpamListener.removeSpamNumber((Long) v.getTag());
			}
		});
		return convertView;
	}

	public static class ViewHolder
	{
		public ImageView mRemoveButton;
		public TextView mName;
		public TextView mNumber;
	}
}
