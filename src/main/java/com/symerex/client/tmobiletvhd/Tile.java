/*
 * Wraps one widget data item and turns it into the view ids and texts that UpdateService puts into
 * the widget's RemoteViews. The texts are the title, a second line that falls back from
 * description to network, and the localized section name chosen from the item's data type.
 */
package com.symerex.client.tmobiletvhd;

import android.content.Context;

import com.symerex.client.connect.datasource.WidgetDataSource;
import com.symerex.client.connect.dto.WidgetData;

/**
 * One item the widget rotates through, made from an item of the widget data module.
 */
public class Tile {

	private final WidgetData data;

	public Tile(WidgetData data) {
		this.data = data;
	}

	public WidgetData getData() {
		return data;
	}

	/**
	 * The views of the widget's text layout and the texts to put in them: the item's title, its
	 * description (or its network when it has none) and the name of its section.
	 */
	public Resources getResources(Context context) {
		Resources res = getLayoutResources();
		res.setFirstText(data.getTitle());
		String description = data.getDescription();
		// An empty description counts as missing, so the network is shown instead. The network
		// itself is used as it comes.
		res.setSecondText(description != null && description.length() > 0 ? description : data.getNetwork());
		res.setThirdText(context.getString(getSectionNameId(data.getType())));
		return res;
	}

	/**
	 * The views of the widget's text layout, with no texts.
	 */
	static Resources getLayoutResources() {
		// A new object is made on every call, so texts set on one result never show up in another.
		Resources res = new Resources();
		res.setLayoutId(R.layout.widget_text);
		res.setTitleViewId(R.id.title);
		res.setFirstTextId(R.id.firstText);
		res.setSecondTextId(R.id.secondText);
		res.setImageId(R.id.image);
		res.setPrevButtonId(R.id.prevBtn);
		res.setNextButtonId(R.id.nextBtn);
		res.setRefreshButtonId(R.id.refreshBtn);
		res.setIconId(R.drawable.icon_mes);
		return res;
	}

	private static int getSectionNameId(WidgetDataSource.DataType type) {
		if (type == WidgetDataSource.DataType.LIVE) {
			return R.string.widget_title_live;
		} else if (type == WidgetDataSource.DataType.NEWS) {
			return R.string.widget_title_news;
		}
		// Any type other than LIVE or NEWS, null included, gets the marketing title.
		return R.string.widget_title_marketing;
	}
}
