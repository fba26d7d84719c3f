/*
 * Plays the video track of a local file onto a Surface on its own thread, pacing frames to their
 * timestamps. Callers set a Handler, call prepare, then start the thread; run reports each
 * rendered frame's position as message 30 and sends 31 when it stops. pauseDecoding and
 * resumeDecoding toggle a flag the loop polls, and release ends the loop, waits, then frees the
 * codec and extractor, so prepare must have succeeded before either run or release.
 */
package com.dravivia.icam.sportdv.app.common;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class VideoDecoder extends Thread {
	
	private MediaCodec codec=null; 
	
	private MediaExtractor extractor = null;
	
	/**
	 * Set by release to stop the run loop from another thread; prepare resets it.
	 */
	private boolean eosReceived; 
	
	private Handler handler;
	
	private boolean isPause;
	
	/**
	 * Defaults until prepare reads the chosen track's format; duration is in microseconds, as
	 * MediaFormat reports it.
	 */
	public int videoWidth = 1920;
	public int videoHeight = 1080;
	public long duration = 0l;
	public VideoDecoder(){
		
	}
	
	public void pauseDecoding(){
		isPause = true;
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	
	/**
	 * Selects the first track whose MIME type starts with video/ and configures a decoder to
	 * render straight to the surface; returns false if the file cannot be opened or the codec
	 * fails, and true otherwise, including when no video track exists and codec stays null.
	 */
	public boolean prepare(Surface surface,String filePath){
		eosReceived = false;
		isPause = false;

		int numTracks = 0;
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(filePath);
			numTracks = extractor.getTrackCount();

			for (int i = 0; i < numTracks; ++i) {
				MediaFormat format = extractor.getTrackFormat(i);
				String mime = format.getString(MediaFormat.KEY_MIME);
				if (mime.startsWith("video/")) {// "video/avc" 
					duration = format.getLong(format.KEY_DURATION);
					videoWidth = format.getInteger(format.KEY_WIDTH);
					videoHeight = format.getInteger(format.KEY_HEIGHT);
					Log.e("VideoDecoder", "codec---------duration: -- '" + duration);
					extractor.selectTrack(i);
					codec = MediaCodec.createDecoderByType(mime);
					Log.d("VideoDecoder", "format : " + format);
					codec.configure(format, surface, null, 0);
					codec.start();
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void resumeDecoding(){
		isPause = false;
	}
	
	public void release(){
		eosReceived = true;//判断线程是否结束
		isPause = false;
		
		try {
			// The half-second pause gives run time to see eosReceived and leave its loop before
			// the codec it uses is stopped.
			VideoDecoder.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}  
		codec.stop();
		codec.release();
		extractor.release();  

		Log.e("VideoDecoder","------------close---------release---: ");
		
	}
	
	public MediaCodec getCodec(){
		return codec;
	}
	
	@Override
	public void run() {
		
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		// Input buffers are fetched once up front; each index from dequeueInputBuffer selects a
		// buffer in this array.
		ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
		codec.getOutputBuffers();
		
		long startMs = 0;
		boolean isFirst = false;
		boolean feedingInput = true;  
		int index = -1;  
		while(!eosReceived){
			Log.e("shao","-----------------eosReceived--"+eosReceived);
			// Loops without sleeping while paused, so the thread keeps running until
			// resumeDecoding or release clears the flag.
			while(isPause){
				Log.e("shao","-----------------isPause--");
			}
			Log.e("shao","-----------------111111111111--");
         	// Input stops once the end-of-stream marker is queued, while output keeps draining
         	// until the decoder returns that flag.
         	if (feedingInput) {
         		// Timeouts are in microseconds, so each dequeue waits up to 10 ms.
         		index = codec.dequeueInputBuffer(10000); 
				if (index >= 0) {  
					ByteBuffer buffer = codecInputBuffers[index];  
					int sampleSize = extractor.readSampleData(buffer, 0);   
					if (sampleSize > 0) {  
					    codec.queueInputBuffer(index, 0, sampleSize, extractor.getSampleTime(), 0);  
					    extractor.advance();
					} else {  
					    Log.d("VideoDecoder", "InputBuffer BUFFER_FLAG_END_OF_STREAM");  
					    codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);  
					    feedingInput = false;  
					}  
				}  
         	}
         	
			int outIndex = codec.dequeueOutputBuffer(info, 10000);
			switch (outIndex) {
			case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
				Log.d("VideoDecoder", "INFO_OUTPUT_FORMAT_CHANGED format : " + codec.getOutputFormat());
				break;
			case MediaCodec.INFO_TRY_AGAIN_LATER:
				break;
			case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
				Log.d("VideoDecoder", "INFO_OUTPUT_BUFFERS_CHANGED");
				codec.getOutputBuffers();
				break;
			default: {
				// The wall clock at the first rendered frame anchors playback time.
				if (!isFirst) {
					startMs = System.currentTimeMillis();
					isFirst = true;
				}
				try {
					// If a frame's timestamp is 66 ms and 40 ms have passed since the first frame,
					// the thread sleeps 26 ms before rendering; late frames render at once.
					long waitMs = (info.presentationTimeUs / 1000) - (System.currentTimeMillis() - startMs);
					Message message = new Message();
					// playback progress in milliseconds
					message.what = 30;
					message.obj = info.presentationTimeUs / 1000;
					handler.sendMessage(message);
					if (waitMs > 0) {
						VideoDecoder.sleep(waitMs);
					 }
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Passing true renders the buffer to the surface configured in prepare.
				codec.releaseOutputBuffer(outIndex, true);
				break;
				}
				
			}
			// All decoded frames have been rendered, we can stop playing now
			if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
			    Log.d("VideoDecoder", "OutputBuffer BUFFER_FLAG_END_OF_STREAM");  
				break;
			}
		}
		
		// playback finished
		handler.sendEmptyMessage(31);
		Log.e("VideoDecoder","---------------------release---: ");
	}
}
