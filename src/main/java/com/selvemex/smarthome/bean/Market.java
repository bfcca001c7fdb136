/*
 * Holds one product: sku and shop ids, name, sale and logistics unit prices, image and promotion
 * links, two commission ratios, a recommend flag, and start and end times as longs.
 */
package com.selvemex.smarthome.bean;

/**
 * 商品信息
 */
public class Market{
	//skuId
	public long skuId;
	//商品的名称
	public String goodsName;
	//销售单价
	public double unitPrice;
	//物流单价
	public double wlUnitPrice;
	//商品的图片链接
	public String imgUrl;
	//商品佣金比例
	public double commisionRatioPc;
	//商品物流佣金比例
	public double commisionRatioWl;
	//商品所属店铺id
	public long shopId;
	//商品推广链接地址
	public String materialUrl;
	//商品精准推荐标志位
	public int recommend;
	//有效开始时间
	public long startDate;
	//有效结束时间
	public long endDate;


	@Override
	public String toString() {
		// Doubles print in Java's default form, so a price of 12.5 appears as 12.5 and a price of
		// 10 as 10.0.
		return "Market [skuId=" + skuId + ", goodsName=" + goodsName
				+ ", unitPrice=" + unitPrice + ", wlUnitPrice=" + wlUnitPrice
				+ ", imgUrl=" + imgUrl + ", commisionRatioPc=" + commisionRatioPc 
				+ ", commisionRatioWl="+ commisionRatioWl + ", shopId=" + shopId 
				+ ", materialUrl=" + materialUrl + ", recommend=" + recommend
				+ ", startDate=" + startDate + ", endDate=" + endDate + "]";
	}
	
	
}
