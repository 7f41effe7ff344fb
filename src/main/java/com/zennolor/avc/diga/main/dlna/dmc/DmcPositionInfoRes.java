/*
 * Carries playback position information for one track: its number, duration, metadata and URI,
 * plus relative and absolute times and counts.
 */
package com.zennolor.avc.diga.main.dlna.dmc;

public class DmcPositionInfoRes
{
	private int Track;
	private String TrackDuration;
	private String TrackMetaData;
	private String TrackURI;
	/**
	 * Both times and both counts are held as unparsed strings and only Track is an int, so callers
	 * do any conversion.
	 */
	private String RelTime;
	private String AbsTime;
	private String RelCount;
	private String AbsCount;

	public int getTrack() {
		return Track;
	}

	public String getTrackDuration() {
		return TrackDuration;
	}

	public String getTrackMetaData() {
		return TrackMetaData;
	}

	public String getTrackURI() {
		return TrackURI;
	}

	public String getRelTime() {
		return RelTime;
	}

	public String getAbsTime() {
		return AbsTime;
	}

	public String getRelCount() {
		return RelCount;
	}

	public String getAbsCount() {
		return AbsCount;
	}
}
