package com.obromex.ubi.adapters.holders;

import android.widget.ImageView;
import android.widget.TextView;

// for holder items which contain a title and a body (and maybe an icon)
public class TitleBodyIconHolder {
	public TextView titleView;
	public TextView bodyView;
	public ImageView iconView;
}
