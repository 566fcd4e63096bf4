/*
 * Describes a colored text banner and renders a list of them into a container. Each instance holds
 * a background resource, text, an optional text color and an optional click listener.
 * renderBanners clears the container and inflates one TextView per banner in list order.
 */
package com.obromex.ubi.banner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selective.drive.R;

import java.util.ArrayList;
import java.util.Iterator;

public class NotificationBanner {
	private final int backgroundRes;
	private String text;
	private int textColor;
	private int key;
	private View.OnClickListener clickListener;

	public NotificationBanner(int backgroundRes, String text) {
		this.key = 0;
		this.text = "This banner should not be here. Definitely not.";
		this.clickListener = null;

		this.backgroundRes = backgroundRes;
		this.text = text;
	}

	public NotificationBanner(int backgroundRes, String text, View.OnClickListener listener) {
		this.key = 0;
		this.text = "This banner should not be here. Definitely not.";
		this.clickListener = null;

		this.clickListener = listener;
		this.backgroundRes = backgroundRes;
		this.text = text;
	}

	public void setTextColor(int color) {
		this.textColor = color;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (!(obj instanceof NotificationBanner)) {
			return false;
		} else {
			NotificationBanner other = (NotificationBanner)obj;
			// Two banners are equal when their text and background both match, or when both carry
			// the same nonzero key; a zero key never matches by key.
			return other.text.equals(this.text) && other.backgroundRes == this.backgroundRes || this.key != 0 && other.key != 0 && this.key == other.key;
		}
	}

	public static void renderBanners(Context ctx, LayoutInflater inflater, ViewGroup container, ArrayList<NotificationBanner> banners) {
		// A null container or a null list leaves the container untouched.
		if (container != null && banners != null) {
			// Clearing first makes each call replace the banners already shown rather than append
			// to them, so an empty list just empties the container.
			container.removeAllViews();
			Iterator<NotificationBanner> iterator = banners.iterator();

			while(iterator.hasNext()) {
				NotificationBanner notificationBanner = iterator.next();
				TextView bannerView = (TextView)inflater.inflate(R.layout.notification_banner, container, false);
				bannerView.setText(notificationBanner.text);
				// Zero, the default when setTextColor was never called, keeps the layout's own
				// text color.
				if (notificationBanner.textColor != 0) {
					bannerView.setTextColor(notificationBanner.textColor);
				}

				bannerView.setBackgroundResource(notificationBanner.backgroundRes);
				if (notificationBanner.clickListener != null) {
					bannerView.setOnClickListener(notificationBanner.clickListener);
				}

				container.addView(bannerView);
			}

		}
	}
}
