/*
 * Wraps a single ChannelCell in a discover card at the cell's 94dp height. Binding prefers the
 * channel cached by the sync manager under the JSON's "channelId" and falls back to parsing the
 * JSON itself. The cell is marked indented first, so its layout drops the avatar's start margin.
 */
package com.ixnenex.octochat.views.channels;

import android.content.Context;
import android.widget.FrameLayout;

import com.ixnenex.model.Channel;
import com.ixnenex.octochat.backend.managers.ServiceManager;
import com.ixnenex.octochat.views.discover.DiscoverCardView;

import org.json.JSONObject;

public class ChannelItemView extends DiscoverCardView {
	protected ChannelCell cell;

	public ChannelItemView(Context context) {
		super(context);
	}

	@Override
	protected void initContext(Context context) {
		cell = new ChannelCell(context);
		this.addView(cell);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dpToPx(94));
		cell.setLayoutParams(lp);
	}

	@Override
	public void setData(JSONObject data) {
		if (data != null) {
			cell.indented = true;
			Channel channel = ServiceManager.getInstance().syncManager.getCachedChannel(data.optString("channelId"));
			if (channel != null) {
				cell.setChannel(channel);
			} else {
				cell.setData(data);
			}

		}
	}
}
