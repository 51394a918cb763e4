/*
 * Callback that receives the banner the user tapped.
 */
package com.dalnetia.vtex.views;

import com.dalnetia.vtex.models.Banner;

public interface BannerClickListener {
	void onBannerClick(Banner banner);
}
