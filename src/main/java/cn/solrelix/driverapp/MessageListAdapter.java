/*
 * Binds a list of MessageEntity items to cards showing the title and creation time, and forwards
 * taps and long presses to a single OnRecyclerViewListener by position. The list is held by
 * reference, so its owner changes it and then calls notifyDataSetChanged. Item layout and per-item
 * binding are protected hooks that a subclass can replace.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrelix.driverapp.entity.MessageEntity;

import java.util.List;

public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.ListViewHolder>{
	private OnRecyclerViewListener onRecyclerViewListener;
	private LayoutInflater mInflater;
	protected List<MessageEntity> list;
	protected Context mContext;
	
	public void setOnRecyclerViewListener(OnRecyclerViewListener listener) {
		this.onRecyclerViewListener = listener;
	}

	public interface OnRecyclerViewListener {
	    void onItemClick(int position);
	    boolean onItemLongClick(int position);
	}

	public MessageListAdapter(Context context, List<MessageEntity> list) {
		this.list = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public class ListViewHolder extends RecyclerView.ViewHolder implements 
			View.OnClickListener, View.OnLongClickListener {
		public TextView tv_title;
		public TextView tv_create_time;
		public View rootView;
		
		public ListViewHolder(View v) {
			super(v);
			tv_title = (TextView) v.findViewById(R.id.tv_title);
			tv_create_time = (TextView) v.findViewById(R.id.tv_create_time);
			rootView=v.findViewById(R.id.item_card);
			// The listeners are set on the item_card view rather than the whole row, so only taps
			// on the card count.
			rootView.setOnClickListener(this);
			rootView.setOnLongClickListener(this);
		}
		
		@Override
		public void onClick(View v) {
			if (onRecyclerViewListener != null) {
				// getLayoutPosition gives the position as currently laid out; the activity checks
				// it against its list bounds.
				onRecyclerViewListener.onItemClick(getLayoutPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (onRecyclerViewListener != null) {
				return onRecyclerViewListener.onItemLongClick(getLayoutPosition());
			}
			// With no listener set, the long press is not consumed.
			return false;
		}
	}
	
	protected void bindView(ListViewHolder holder, MessageEntity entity){
		holder.tv_title.setText(entity.Title);
		holder.tv_create_time.setText(entity.CreateTime);
	}
	
	@Override
    public ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		View v = mInflater.inflate(getLayoutResId(),viewGroup,false);
		// Replaces the inflated layout params so each row fills the width and wraps its content
		// height, whatever the item layout declares.
		v.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		ListViewHolder holder = new ListViewHolder(v);
		return holder;
	}

	@Override
	public void onBindViewHolder(ListViewHolder holder, int position) {
		MessageEntity item= list.get(position);
		bindView(holder, item);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}
	
	protected int getLayoutResId(){
		return R.layout.item_message;
	}
}
