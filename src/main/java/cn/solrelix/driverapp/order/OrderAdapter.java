/*
 * Feeds a list of orders into a RecyclerView, one inflated row per order. Each row's holder looks
 * up its text views once, and bindView writes the use time, product type, start address, end
 * address or rental days, and guide price. Taps and long taps on the row are forwarded to an
 * optional listener with the row's layout position.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.solrelix.driverapp.R;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
	protected Context mContext;
	protected List<Order> list;
	private LayoutInflater mInflater;

	private OnRecyclerViewListener onRecyclerViewListener;

	public void setOnRecyclerViewListener(OnRecyclerViewListener listener) {
		this.onRecyclerViewListener = listener;
	}

	public OrderAdapter(Context context, List<Order> list) {
		this.list = list;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Day-rent rows show the rental days instead of an end address; the price is the raw
	 * GuidePrice double followed by the currency string, e.g. "58.0" plus that text, without
	 * formatPrice.
	 */
	protected void bindView(OrderViewHolder holder, Order order) {
		holder.tv_order_type_and_time.setText(order.getUseTime(mContext) + " (" + order.getProductType(mContext) + ")");
		holder.tv_start_address.setText(order.StartAddr);
		if (order.isDayRent()) {
			holder.tv_end_address.setText(order.getUseDaysDes());
		} else {
			holder.tv_end_address.setText(order.EndAddr);
		}
		holder.tv_price.setText(order.GuidePrice + mContext.getString(R.string.dollar));
	}

	@Override
	public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(getLayoutResId(), parent, false);
		// Replaces the inflated params so each row spans the parent's width.
		view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		OrderViewHolder orderViewHolder = new OrderViewHolder(view);
		return orderViewHolder;
	}

	@Override
	public void onBindViewHolder(final OrderViewHolder holder, int position) {
		Order order = list.get(position);
		bindView(holder, order);
	}

	@Override
	public int getItemCount() {
		return list.size();
	}

	public interface OnRecyclerViewListener {
		void onItemClick(int position);

		boolean onItemLongClick(int position);
	}

	public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnLongClickListener {
		public TextView tv_order_type_and_time;
		public TextView tv_start_address;
		public TextView tv_end_address;
		public TextView tv_price;
		public TextView tv_status;
		public TextView tv_offerdeadline;

		public View rootView;

		public OrderViewHolder(View itemView) {
			super(itemView);

			tv_order_type_and_time = (TextView) itemView.findViewById(R.id.tv_order_type_and_time);
			tv_start_address = (TextView) itemView.findViewById(R.id.tv_start_address);
			tv_end_address = (TextView) itemView.findViewById(R.id.tv_end_address);
			tv_price = (TextView) itemView.findViewById(R.id.tv_price);
			tv_status = (TextView) itemView.findViewById(R.id.tv_status);
			tv_offerdeadline = (TextView) itemView.findViewById(R.id.tv_offerdeadline);

			// The layout must contain R.id.item_order, because listeners are set on it without a
			// null check.
			rootView = itemView.findViewById(R.id.item_order);
			rootView.setOnClickListener(this);
			rootView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (onRecyclerViewListener != null) {
				// Without a listener, taps are ignored and long taps return false so they are not
				// consumed.
				onRecyclerViewListener.onItemClick(getLayoutPosition());
			}
		}

		@Override
		public boolean onLongClick(View v) {
			if (onRecyclerViewListener != null) {
				return onRecyclerViewListener.onItemLongClick(getLayoutPosition());
			}
			return false;
		}
	}

	/**
	 * Protected so a subclass can inflate another layout; it must use the same view ids the holder
	 * looks up.
	 */
	protected int getLayoutResId() {
		return R.layout.item_new_order;
	}
}
