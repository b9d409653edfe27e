package com.solvirel.afrikastvandroidtvapp.util;

import com.solvirel.afrikastvandroidtvapp.dto.ChannelDTO;

import java.util.ArrayList;

/**
 * App-wide state: the listing screens fill it and the player reads it.
 */
public class GlobalSettings {

	private static int screenLevel;									// Screen the user is on
	private static ArrayList<ChannelDTO> arrayActiveChannelsList;		// Active channels list
	private static int selectedChannel;								// Index in the active channels list
	private static int selectedDVRItem;								// Index in the selected channel's DVR list
	private static boolean playingDVR;								// TRUE when a DVR item is played

	public static void setScreenLevel(int screenLevel) {
		GlobalSettings.screenLevel = screenLevel;
	}

	public static ArrayList<ChannelDTO> getArrayActiveChannelsList() {
		return arrayActiveChannelsList;
	}

	public static void setArrayActiveChannelsList(ArrayList<ChannelDTO> arrayActiveChannelsList) {
		GlobalSettings.arrayActiveChannelsList = arrayActiveChannelsList;
	}

	public static int getSelectedChannel() {
		return selectedChannel;
	}

	public static void setSelectedChannel(int selectedChannel) {
		GlobalSettings.selectedChannel = selectedChannel;
	}

	public static int getSelectedDVRItem() {
		return selectedDVRItem;
	}

	public static void setSelectedDVRItem(int selectedDVRItem) {
		GlobalSettings.selectedDVRItem = selectedDVRItem;
	}

	public static boolean isPlayingDVR() {
		return playingDVR;
	}

	public static void setPlayingDVR(boolean playingDVR) {
		GlobalSettings.playingDVR = playingDVR;
	}
}
