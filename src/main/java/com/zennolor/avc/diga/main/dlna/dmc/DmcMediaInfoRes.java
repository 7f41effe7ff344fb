/*
 * Carries media information: the current and next URIs, each paired with a metadata string, a
 * duration kept as text, and an int track number, all exposed through getters only.
 */
package com.zennolor.avc.diga.main.dlna.dmc;

public class DmcMediaInfoRes
{
	private String mCurrentUri;
	private String mCurrentUriMetaData;
	private String mNextUri;
	private String mNextUriMetaData;
	private String mDuration;
	private int mTrack;

	public String getCurrentUri() {
		return mCurrentUri;
	}

	public String getCurrentUriMetaData() {
		return mCurrentUriMetaData;
	}

	public String getNextUri() {
		return mNextUri;
	}

	public String getNextUriMetaData() {
		return mNextUriMetaData;
	}

	public String getDuration() {
		return mDuration;
	}

	public int getTrack() {
		return mTrack;
	}
}
