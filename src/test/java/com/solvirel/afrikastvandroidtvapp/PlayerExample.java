package com.solvirel.afrikastvandroidtvapp;

import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

import com.solvirel.afrikastvandroidtvapp.dto.ChannelDTO;
import com.solvirel.afrikastvandroidtvapp.dto.DVRDTO;
import com.solvirel.afrikastvandroidtvapp.util.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;

/**
 * The start: does what a listing screen and the device do, with Robolectric as the host.
 * -Dchannels=url,url   the active channels' HLS URLs; -Dchannel=i the selected one (default 0)
 * -Ddvr=id=url,id=url  the selected channel's DVR items, which turns DVR playback on;
 * -DdvrItem=i          the selected DVR item (default 0)
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

	@Test
	public void start() {
		String channels = System.getProperty("channels");
		if (channels == null) {
			throw new IllegalArgumentException("give -Dchannels=url[,url...] [-Dchannel=i] [-Ddvr=id=url[,id=url...] [-DdvrItem=i]]");
		}
		int selectedChannel = Integer.parseInt(System.getProperty("channel", "0"));
		String dvr = System.getProperty("dvr");

		ArrayList<ChannelDTO> channelsList = new ArrayList<ChannelDTO>();
		for (String url : channels.split(",")) {
			channelsList.add(new ChannelDTO(url, new ArrayList<DVRDTO>()));
		}
		if (dvr != null) {
			for (String item : dvr.split(",")) {
				String[] idAndUrl = item.split("=", 2);
				channelsList.get(selectedChannel).getDvrList().add(new DVRDTO(idAndUrl[0], idAndUrl[1]));
			}
		}
		GlobalSettings.setArrayActiveChannelsList(channelsList);
		GlobalSettings.setSelectedChannel(selectedChannel);
		GlobalSettings.setPlayingDVR(dvr != null);
		GlobalSettings.setSelectedDVRItem(Integer.parseInt(System.getProperty("dvrItem", "0")));

		ShadowLog.stream = System.out;
		VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
		VideoView videoView = activity.findViewById(R.id.player);
		shadowOf(videoView).getOnPreparedListener().onPrepared(null);		// as the device does once the stream is ready
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		boolean playBarShown = activity.findViewById(R.id.playBar).getVisibility() == View.VISIBLE;
		ShadowLog.stream = null;

		System.out.println("Playing: " + shadowOf(videoView).getVideoURIString());
		System.out.println("Is playing: " + videoView.isPlaying());
		System.out.println("Playbar shown on a key press: " + playBarShown);
	}
}
