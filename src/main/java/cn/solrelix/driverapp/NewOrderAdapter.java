/*
 * Binds rows of the new order list using the item_new_order layout, adding price, car type and
 * offer deadline after OrderAdapter's own binding.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.view.View;

import java.util.List;

public class NewOrderAdapter extends  OrderAdapter 
{


	public NewOrderAdapter(Context context, List<Order> data)
    {
        super(context, data);
    }




   

	protected int getLayoutResId()
    {
        return R.layout.item_new_order;
    }


    @Override
    protected void bindView(OrderViewHolder holder, Order item)
    {
       super.bindView(holder, item);
 
		
    	// When ShowPrice is false the price is both cleared and hidden, since a recycled row may
    	// still carry an earlier order's price.
    	if(item.ShowPrice)
    	{
 			 //价格
	        holder.tv_price.setText(new StringBuilder()
	                .append(item.getOrderPrice())
	                .append(mContext.getString(R.string.dollar))
	                .toString());
        
	        holder.tv_price.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		 holder.tv_price.setText("");
    		 holder.tv_price.setVisibility(View.GONE);
    	}
 
        
      //车型
        holder.tv_status.setText(item.CarTypeName);
       
     //报价截止时间
        holder.tv_offerdeadline.setText(item.getOfferDeadLine(mContext));
        
       
    }
}
