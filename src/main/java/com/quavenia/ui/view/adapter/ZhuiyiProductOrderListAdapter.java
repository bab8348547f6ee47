/*
 * Shows orders as cards with the shop name, the product count, the total paid, a status label, and
 * one nested row per product whose image Glide loads. The status strings come from a resource
 * array that the constructor reads once and getView picks by index. Because each order view may be
 * recycled, getView clears the nested product container before adding that order's product rows.
 * refresh replaces the whole list.
 */
package com.quavenia.ui.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.quavenia.ui.R;
import com.quavenia.ui.entities.ZhuiyiProductEntity;
import com.quavenia.ui.entities.ZhuiyiProductOrderEntity;

import java.util.List;

public class ZhuiyiProductOrderListAdapter extends JXBasicAdapter<ZhuiyiProductOrderEntity, ListView> {

	private LayoutInflater mInflater;
	/**
	 * Read once in the constructor; getView uses indexes up to 4, so the array needs at least five
	 * entries.
	 */
	String[] productOrderStatus;

	public ZhuiyiProductOrderListAdapter(Context context, List<ZhuiyiProductOrderEntity> orderList) {
		super(context, orderList);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		productOrderStatus = context.getResources().getStringArray(R.array.jx_zhuiyi_product_order_status);
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.jx_zhuiyi_product_order_item, null);
        }
		
		ZhuiyiProductOrderEntity order = list.get(position);
		TextView tv_shopName = (TextView)convertView.findViewById(R.id.tv_shopName);
		TextView tv_order_status = (TextView)convertView.findViewById(R.id.tv_order_status);
		TextView tv_product_num_sum = (TextView)convertView.findViewById(R.id.tv_product_num_sum);
		TextView tv_product_price_sum = (TextView)convertView.findViewById(R.id.tv_product_price_sum);
		
		tv_shopName.setText(order.getShopName());
		// getProductList never returns null: an order with no product list counts 0 here.
		tv_product_num_sum.setText("共"+order.getProductList().size()+"件商品");
		tv_product_price_sum.setText("实付：￥"+order.getOrderTotalPay());
		// An empty status hides the label but keeps its space in the layout.
		if(!TextUtils.isEmpty(order.getOrderStatus())){
			tv_order_status.setVisibility(View.VISIBLE);
			//待卖家发货、待买家付款、待收货确认、已关闭、已签收
			switch (order.getOrderStatus()) {
			case ZhuiyiProductOrderEntity.ORDER_STATUS_WAIT_SELLER_SEND_GOODS:
				tv_order_status.setText(productOrderStatus[0]);
				break;
			case ZhuiyiProductOrderEntity.ORDER_STATUS_WAIT_BUYER_PAY:
				tv_order_status.setText(productOrderStatus[1]);
				break;
			case ZhuiyiProductOrderEntity.ORDER_STATUS_WAIT_BUYER_CONFIRM_GOODS:
				tv_order_status.setText(productOrderStatus[2]);
				break;
			case ZhuiyiProductOrderEntity.ORDER_STATUS_TRADE_CLOSED:
				tv_order_status.setText(productOrderStatus[3]);
				break;
			case ZhuiyiProductOrderEntity.ORDER_STATUS_TRADE_BUYER_SIGNED:
				tv_order_status.setText(productOrderStatus[4]);
				break;
			// Any status not listed above shows the same label as a closed trade.
			default:
				tv_order_status.setText(productOrderStatus[3]);
				break;
			}
		}else{
			tv_order_status.setVisibility(View.INVISIBLE);
		}
		
		final LinearLayout ll_product_content = (LinearLayout)convertView.findViewById(R.id.ll_product_content);
		// A recycled row still holds the product views of the order it showed before; without
		// this, products would pile up across orders.
		ll_product_content.removeAllViews();
		if(order.getProductList() != null && order.getProductList().size() > 0){
			for (ZhuiyiProductEntity product : order.getProductList()) {
				// A new product view is inflated for each product on every bind; none are reused.
				final View productView = mInflater.inflate(R.layout.jx_zhuiyi_product_item,null);
				TextView tv_product_name = (TextView)productView.findViewById(R.id.tv_product_name);
				TextView tv_product_des = (TextView)productView.findViewById(R.id.tv_product_des);
				TextView tv_product_price = (TextView)productView.findViewById(R.id.tv_product_price);
				TextView tv_product_num = (TextView)productView.findViewById(R.id.tv_product_num);
				ImageView iv_product_img = (ImageView)productView.findViewById(R.id.iv_product_img);
				
				tv_product_name.setText(product.getProductName());
				tv_product_des.setText(product.getProductdescription());
				tv_product_price.setText("￥"+product.getProductPrice());
				tv_product_num.setText("x"+product.getProductNum());
				// Shows the default photo while the image loads and scales the image to fit inside
				// the view without cropping.
				Glide.with(context)
						.load(product.getProductImgUrl())
						.apply(new RequestOptions()
								.placeholder(R.drawable.jx_ic_photo_default)
								.fitCenter()
						)
						.into(iv_product_img);
				ll_product_content.addView(productView);
			}
		}
		
		return convertView;
	}

    public void refresh(List<ZhuiyiProductOrderEntity> zhuiyiProductOrderList) {
		this.list.clear();
		this.list.addAll(zhuiyiProductOrderList);
		notifyDataSetChanged();
	}
}
