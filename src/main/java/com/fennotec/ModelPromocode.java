/*
 * Plain holder for one promo code's fields, all kept as strings.
 */
package com.fennotec;

public class ModelPromocode {
	public String PromoCode;
	public String CampaignName;
	public String ValidFrom;
	public String ValidTill;
	public String ExpiredInDays;
	public String WebsitePromoTitle;
}
