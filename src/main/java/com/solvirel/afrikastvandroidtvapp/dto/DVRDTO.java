package com.solvirel.afrikastvandroidtvapp.dto;

/**
 * A DVR item of a channel; an item whose id is "LIVE" (any case) is the live stream.
 */
public class DVRDTO {

	private String dvrId;
	private String dvrHLSStreamURL;

	public DVRDTO(String dvrId, String dvrHLSStreamURL) {
		this.dvrId = dvrId;
		this.dvrHLSStreamURL = dvrHLSStreamURL;
	}

	public String getDvrId() {
		return dvrId;
	}

	public String getDvrHLSStreamURL() {
		return dvrHLSStreamURL;
	}
}
