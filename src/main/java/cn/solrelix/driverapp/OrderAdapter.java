/*
 * Shows a list of orders in a RecyclerView. Each row is inflated from getLayoutResId() and filled
 * by bindView; subclasses can override both to change the layout and the fields shown. Clicks and
 * long clicks on a row's item_order view are passed to an optional listener with the row position.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.OrderViewHolder> {
	/**
	 * Receives the adapter position of the row that was tapped. onItemLongClick's return value
	 * decides whether the long click is consumed.
	 */
	public interface OnRecyclerViewListener {  
        void onItemClick(int position);  
        boolean onItemLongClick(int position);  
    }
	
    protected Context mContext;  
    private LayoutInflater mInflater;  
    private OnRecyclerViewListener onRecyclerViewListener;  

    // data list  
    protected List<Order> list; 
    
    public void setOnRecyclerViewListener(  
            OnRecyclerViewListener onRecyclerViewListener) {  
        this.onRecyclerViewListener = onRecyclerViewListener;  
    }  
  
    /**
     * The row's views are looked up once here, when the holder is created. tv_status and
     * tv_offerdeadline are found but not set by the base bindView.
     */
    public class OrderViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener,  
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
            tv_order_type_and_time = (TextView)itemView.findViewById(R.id.tv_order_type_and_time);
            tv_start_address = (TextView)itemView.findViewById(R.id.tv_start_address);
            tv_end_address = (TextView)itemView.findViewById(R.id.tv_end_address);
            tv_price = (TextView)itemView.findViewById(R.id.tv_price);
            tv_status = (TextView)itemView.findViewById(R.id.tv_status);
            tv_offerdeadline = (TextView)itemView.findViewById(R.id.tv_offerdeadline);
            
            // Only item_order gets listeners, so a layout without that id makes the constructor
            // throw a NullPointerException.
            rootView = itemView.findViewById(R.id.item_order);
            rootView.setOnClickListener(this);  
            rootView.setOnLongClickListener(this);  
        }

		@Override
		public void onClick(View v) {
            if (onRecyclerViewListener != null) {  
                onRecyclerViewListener.onItemClick(getLayoutPosition());  
            }  
			
		}

		@Override
		public boolean onLongClick(View v) {
            if (onRecyclerViewListener != null) {  
                return onRecyclerViewListener.onItemLongClick(getLayoutPosition());  
            } 
            // With no listener, the long click is not consumed.
            return false;  
		}  
    }  
  
    public OrderAdapter(Context context, List<Order> list) { 
        this.list = list;  
        mContext = context;  
        mInflater = LayoutInflater.from(mContext);  
    }  
    
    protected int getLayoutResId(){
    	return R.layout.item_new_order;
    }
    
    /**
     * The price is the raw GuidePrice plus the R.string.dollar text, without formatPrice: 58.0
     * shows as "58.0" followed by that string.
     */
    protected void bindView(OrderViewHolder holder, Order item){
    	holder.tv_order_type_and_time.setText(new StringBuilder().append(item.getUseTime(mContext)).append(" (").append(item.getProductType(mContext)).append(")").toString());
    	holder.tv_start_address.setText(item.StartAddr);
    	
    	if(item.isDayRent()){
    		holder.tv_end_address.setText(item.getUseDaysDes());
    	}
    	else{
    		holder.tv_end_address.setText(item.EndAddr);
    	}
    	
    	holder.tv_price.setText(String.valueOf(item.GuidePrice) + mContext.getString(R.string.dollar));    	
    }

	@Override  
    public OrderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(getLayoutResId(), parent, false);
		// Each inflated row fills the parent's width and is as tall as its content.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);  
        view.setLayoutParams(lp); 
        OrderViewHolder viewHolder = new OrderViewHolder(view);
        return viewHolder;
    }  
  
    @Override  
    public void onBindViewHolder(OrderViewHolder viewHolder, int i) {  
        Order item = list.get(i);  
        bindView(viewHolder, item);
                     
    }  
  
    @Override  
    public int getItemCount() {  
        return list.size();  
    }  
    
    
  
}
