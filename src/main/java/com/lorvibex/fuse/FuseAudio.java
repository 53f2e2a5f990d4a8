/*
 * Streams PCM audio produced by native code through an Android AudioTrack. AudioCreate sizes and
 * builds the track and its buffers. AudioStart primes the track and registers this object for
 * periodic position callbacks. Each onPeriodicNotification then takes one period of samples from
 * the direct buffer that Jni.AudioMix fills and writes it to the track. m_started gates the
 * callbacks, and AudioStop clears it and halts the track, so AudioCreate must run before any other
 * call that touches m_track.
 */
package com.lorvibex.fuse;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.ByteBuffer;

class FuseAudio implements AudioTrack.OnPlaybackPositionUpdateListener {
	static final String LOG_TAG = "FuseAudio";
	private AudioTrack	m_track;
	public  AudioManager m_am;
	private boolean m_initialized;
	private int		m_trackbuf_size;
	private int		m_bytesperframe;
	private byte[] 	m_intbuf;
	private ByteBuffer 	m_mixbuf;

	private int m_lastframe;
	public boolean	m_started;
	private static boolean	mDebug = Jni.IsLogging(Jni.kLogAudio);

	public FuseAudio(Context p) {
		m_am = (AudioManager) p.getSystemService(Context.AUDIO_SERVICE);
	}

	public int AudioCreate(int rate,int channels,int bits,int size) {
		m_started=false;
		m_initialized=false;
		// The track buffer is twice the platform minimum for this format, e.g. a 4096-byte minimum
		// gives 8192 bytes; the caller's size is only compared against it to log a warning.
		m_trackbuf_size=AudioTrack.getMinBufferSize(rate,channels==1?AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, bits==16?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT)*2;

		if( size < m_trackbuf_size) {
			Log.w("AudioCreate", "WARNING: game internal buffer size smaller then min size:"+m_trackbuf_size);
		}

		if(mDebug) {Log.i("AudioCreate", "rate:"+rate);}
		if(mDebug) {Log.i("AudioCreate", "channels:"+channels);}
		if(mDebug) {Log.i("AudioCreate", "bits:"+bits);}

		if(mDebug) {Log.i("AudioCreate", "in bufsize:"+size);}
		if(mDebug) {Log.i("AudioCreate", "out bufsize:"+m_trackbuf_size);}
		m_track = new AudioTrack(AudioManager.STREAM_MUSIC,rate,channels==1?AudioFormat.CHANNEL_CONFIGURATION_MONO:AudioFormat.CHANNEL_CONFIGURATION_STEREO, bits==16?AudioFormat.ENCODING_PCM_16BIT:AudioFormat.ENCODING_PCM_8BIT,m_trackbuf_size,AudioTrack.MODE_STREAM);
		// Bytes per frame: 2 channels of 16 bits gives 4, mono 8-bit gives 1.
		m_bytesperframe = channels*bits/8;
		m_mixbuf = ByteBuffer.allocateDirect(m_trackbuf_size);
		m_intbuf = new byte[m_trackbuf_size];

		AudioSetVolume();
		Log.i("AudioCreate", "bufsize "+m_trackbuf_size);
		return 0;
	}


	public int AudioGetVolume() {
		// 1 when the ringer mode is normal, 0 when it is silent or vibrate.
		return m_am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL ? 1 : 0;
	}


	void AudioPlay() {
		// Because this also sets m_started, a later AudioStart returns 0 without registering the
		// position listener.
		if(!m_started) {
			m_track.play();
		}
		m_started=true;

	}

	void AudioSetVolume() {
		// OR-ing each stream volume with 1 makes it odd, so the gain passed to the track is never
		// 0.
		m_track.setStereoVolume( m_am.getStreamVolume( AudioManager.STREAM_MUSIC ) | 1 , m_am.getStreamVolume( AudioManager.STREAM_MUSIC ) | 1 );
	}

	public void AudioSetVolume(int volume,int pan) {
		float max_v = AudioTrack.getMaxVolume();
		float min_v = AudioTrack.getMinVolume();
		float left_v;
		float right_v;

		float vol = max_v-min_v;
		// Volume is a percentage mapped onto the track's gain range: with min 0 and max 1, volume
		// 50 gives 0.5 on both sides.
		left_v = volume*vol/100.0f;
		right_v = volume*vol/100.0f;

		m_track.setStereoVolume(left_v+min_v, right_v+min_v );

		if(mDebug) {Log.i(LOG_TAG, "AudioSetVolume left:"+left_v+min_v + " right:"+right_v+min_v);}
	}


	public void onMarkerReached(AudioTrack track) {
	}

	public void onPeriodicNotification(AudioTrack track) {
		if(m_started) {
			int frames = track.getPositionNotificationPeriod();
			// The buffer's current contents are copied out before Jni.AudioMix refills it from
			// position 0, so each write plays the samples mixed on the previous notification.
			m_mixbuf.get(m_intbuf,0,frames*m_bytesperframe);
			m_mixbuf.position(0);
			Jni.AudioMix(m_mixbuf,frames);
			int writes = track.write(m_intbuf,0,frames*m_bytesperframe);
			if(mDebug) {Log.i(LOG_TAG, "onPeroidicNotification frames:"+frames*m_bytesperframe+"  writes:"+writes);}
		}
	}



	public int AudioStart() {
		int result = 0;
		Log.i(">AudioStart","AudioStart");
		if(!m_started) {
			if(mDebug) {Log.i(LOG_TAG, "AudioStart");}
			m_started=true;
			m_initialized=true;

			m_track.setPlaybackPositionUpdateListener(this);
			// The period is half the buffer in frames: 8192 bytes at 4 bytes per frame gives 1024
			// frames, or 4096 bytes per callback.
			m_track.setPositionNotificationPeriod(m_trackbuf_size/(m_bytesperframe*2));
			m_lastframe=0;

			m_track.play();
			// m_intbuf is still all zeros here, so the track is primed with one full buffer of
			// silence.
			m_track.write(m_intbuf,0,m_trackbuf_size);
			//this then starts the callbacks

			result=1;
		}

		return result;
	}



	public void AudioStop() {
		if(mDebug) {Log.i(LOG_TAG, "AudioStop");};
		if(m_started) {
			m_started=false;
			// flush discards queued data before stopping, and only on a paused track.
			m_track.pause();
			m_track.flush();
			m_track.stop();
		}
	}



	boolean IsStarted() { return m_started; }

}
