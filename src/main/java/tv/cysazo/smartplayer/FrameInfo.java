/*
 * Pairs a frame sequence number and timestamp with the MediaCodec buffer info and output buffer
 * index, which start as null and -1 until callers assign them.
 */
package tv.cysazo.smartplayer;

import android.media.MediaCodec;

public class FrameInfo {

	public FrameInfo(long seq, double ts) {
		this.mSeq = seq;
		this.mTimeStamp = ts;
	}

	private long mSeq = -1;
	public double mTimeStamp = 0;
	public MediaCodec.BufferInfo mBufInfo = null;
	public int mOutputBufferIndex = -1;

	public long getSeq() {
		return mSeq;
	}

	@Override
	public String toString() {
		return "VideoInfo: " + 
					 "mSeq: " + mSeq + 
					 " mTimeStamp: " + mTimeStamp +
					 " mBufInfo: " +
					 " mOutputBufferIndex = " + mOutputBufferIndex;
	}
}
