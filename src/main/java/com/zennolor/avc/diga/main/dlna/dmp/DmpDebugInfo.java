package com.zennolor.avc.diga.main.dlna.dmp;

/**
 * Public counters for debugging ring-buffer and HLS segment reads. All of them start at zero and
 * are written directly.
 */
public class DmpDebugInfo{
	public int mCurRingBufferNum = 0;		//!< デバッグ用 byte単位のリングバッファの現在値
	public int mMaxRingBufferNum = 0;		//!< デバッグ用 byte単位のリングバッファの最大値
	public int mCurRingBufferSize = 0;		//!< Byte size of the current ring buffer
	public int mMaxRingBufferSize = 0;		//!< Byte size of the max ring buffer 
	public int mTotalReadSize = 0;			//!< Total read size of from demuxer
	public int mCurHlsFileNum = 0;			//!< Number of the current hls file (.ts)
	public int mMaxHlsFileNum = 0;			//!< Number of the max hls file (.ts)
	public int mPlayerReadPosition = 0;		//!< Read position from media player
	public int mPlayerTotalReadSize = 0;	//!< Total read size from media player
}
