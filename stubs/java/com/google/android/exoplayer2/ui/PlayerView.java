/*
 * Stand-in for ExoPlayer's ui.PlayerView (the RTSP-enabled ExoPlayer 2 fork), not the real
 * library. A plain FrameLayout holding one TextureView as its video surface; the stand-in player
 * decodes no video, so the surface stays empty. It has no controller to show or hide.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
	private final TextureView surface;
	private Player player;

	public PlayerView(Context context) {
		this(context, null);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		surface = new TextureView(context);
		addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setFocusable(true);
	}

	public void setPlayer(Player player) {
		this.player = player;
	}

	public void setUseController(boolean useController) {
		// no controller in the stand-in
	}

	public void hideController() {
		// no controller in the stand-in
	}

	public View getVideoSurfaceView() {
		return surface;
	}
}
