package com.solvirel.afrikastvandroidtvapp.dto;

import java.util.ArrayList;

/**
 * A channel: its live HLS stream and its DVR items.
 */
public class ChannelDTO {

	private String channelHLSStreamURL;
	private ArrayList<DVRDTO> dvrList;

	public ChannelDTO(String channelHLSStreamURL, ArrayList<DVRDTO> dvrList) {
		this.channelHLSStreamURL = channelHLSStreamURL;
		this.dvrList = dvrList;
	}

	public String getChannelHLSStreamURL() {
		return channelHLSStreamURL;
	}

	public ArrayList<DVRDTO> getDvrList() {
		return dvrList;
	}
}
