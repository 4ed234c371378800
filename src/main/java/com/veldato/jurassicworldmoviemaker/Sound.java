package com.veldato.jurassicworldmoviemaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

//
// Functions for playing sounds.  Probably more suitable for short effects,
// but has no limits on sound size, so music can be played too.
//
// Plays PCM WAV files with 8 or 16 bit samples and 1, 2 or 4 channels.
//

public class Sound
{
	// Information about a PCM sound file in WAV format.
	public class Effect
	{
		int rate;			// sample rate of file, samples per second per channel
		int frameSize;		// frame size in bytes; channel count * sample size
		int channelConfig;	// one of the AudioFormat.CHANNEL_OUT_* constants
		int audioFormat;	// either AudioFormat.ENCODING_PCM_16BIT or ENCODING_PCM_8BIT

		public boolean stopRequest;		// true if play should stop
		public RandomAccessFile raf;	// file reader positioned on data
		public volatile AudioTrack audioTrack;	// non-null while playing
		public byte[] buf;				// data buffer for reading the file
		long dataEnd;					// file offset where the data chunk ends
		float gain;						// gain (used in play thread)
		int loop;						// nonzero to loop from start of data
	}

	// Last asset path that was extracted and the file it was extracted to.
	String lastAssetPath;
	String filePathForAsset;


	public Sound(LuaState L)
	{
		// Create the sound table, publish it as global "sound", and set package.loaded.sound to
		// true so that require("sound") finds it already loaded and does not search for a module.
		L.newTable();
		// Keep a copy of the table on the stack so loadEffect can be stored in it after setGlobal
		// consumes one reference.
		L.pushValue(-1);
		L.setGlobal("sound");				// note: global name
		L.getGlobal("package");
		L.getField(-1, "loaded");
		L.pushBoolean(true);
		L.setField(-2, "sound");
		L.pop(2);

		// X = sound.loadEffect(FILENAME)
		//
		// Returns an effect object from a PCM wave file.  If there is an
		// error (e.g., open failure or a header that is not supported)
		// the function will return nil.
		//
		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					// Stack slot 2 holds the first Lua argument. The other functions here use the
					// same layout: slot 2 is the effect table and slot 3 the next argument.
					String path = L.LcheckString(2);

					// If it looks like a relative path, see if it's an asset.
					if (!path.startsWith("/"))
					{
						// Generate file with asset contents, one file per asset so that an
						// effect loaded earlier keeps its own data.
						// If we have it already, skip the extract and reuse it.
						if (path.equals(lastAssetPath))
							path = filePathForAsset;
						else
						{
							// Only the most recent asset path is remembered. Alternating between
							// two assets extracts each one again every time, into its own file.
							lastAssetPath = path;
							filePathForAsset = BasicGLSurfaceview.assetToFile(path, "ttsound_" + path.replace('/', '_'));
							path = filePathForAsset;
						}
					}

					// Open the file.
					RandomAccessFile raf;
					try
					{
						raf = new RandomAccessFile(path, "r");
					}
					catch (FileNotFoundException e)
					{
						Log.i("info", "loadEffect(): open(" + path + ") failed: " + e);
						L.pushNil();
						return 1;
					}

					// Read and check the first header block.
					byte[] b = new byte[44];
					int bsize;
					try
					{
						bsize = raf.read(b);
					}
					catch (IOException e)
					{
						Log.i("info", "loadEffect(): read failed: " + e);
						L.pushNil();
						return 1;
					}
					// Only the canonical 44-byte layout is accepted. This means a "fmt " chunk of
					// size 16, format 1 (PCM), and the "data" chunk header immediately at offset
					// 36. A file with any extra chunk before "data" is rejected.
					if (bsize != 44 || b[0] != 'R' || b[1] != 'I' || b[2] != 'F' ||
						b[3] != 'F' || b[8] != 'W' || b[9] != 'A' || b[10] != 'V' ||
						b[11] != 'E' || b[12] != 'f' || b[13] != 'm' || b[14] != 't' ||
						b[15] != ' ' || b[16] != 16 || b[17] != 0 || b[18] != 0 ||
						b[19] != 0 || b[20] != 1 || b[21] != 0 || b[36] != 'd' ||
						b[37] != 'a' || b[38] != 't' || b[39] != 'a')
					{
						Log.i("info", "loadEffect(): bad wav header");
						L.pushNil();
						return 1;
					}

					// Extract the file chunk size, channel count, sample rate
					// and data size.
					int fileBlockSize, channelCount, sampleRate, dataSize;
					fileBlockSize = (b[4]&255) + (b[5]&255)*256 + (b[6]&255)*256*256 + (b[7]&255)*256*256*256;
					channelCount = (b[22]&255) + (b[23]&255)*256;
					// Header fields are little-endian. For example, bytes 0x44, 0xAC, 0, 0 give
					// 0x44 + 0xAC*256 = 44100. A top byte of 128 or more overflows int to a
					// negative value, and the rate check below rejects it.
					sampleRate = (b[24]&255) + (b[25]&255)*256 + (b[26]&255)*256*256 + (b[27]&255)*256*256*256;
					dataSize = (b[40]&255) + (b[41]&255)*256 + (b[42]&255)*256*256 + (b[43]&255)*256*256*256;

					// Create new effect object and fill in some parameters.
					Effect e = new Effect();
					e.rate = sampleRate;
					// Block align, in bytes per frame. For example, stereo 16-bit gives 4 and mono
					// 8-bit gives 1.
					e.frameSize = (b[32]&255) + (b[33]&255)*256;
					// This must equal rate * frameSize. For example, 44100 Hz stereo 16-bit gives
					// 176400.
					int byteRate = (b[28]&255) + (b[29]&255)*256 + (b[30]&255)*256*256 + (b[31]&255)*256*256*256;

					// Check rate and set channel configuration.
					if (e.rate <= 0)
					{
						Log.i("info", "loadEffect(): bad rate: " + e.rate);
						L.pushNil();
						return 1;
					}
					if (channelCount == 4)
						e.channelConfig = AudioFormat.CHANNEL_OUT_QUAD;
					else if (channelCount == 2)
						e.channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
					else if (channelCount == 1)
						e.channelConfig = AudioFormat.CHANNEL_OUT_MONO;
					else
					{
						Log.i("info", "loadEffect(): bad channel count: " + channelCount);
						L.pushNil();
						return 1;
					}

					// Check channel count against frame size and choose sample size.
					if (channelCount * 2 == e.frameSize)
						e.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
					else if (channelCount == e.frameSize)
						e.audioFormat = AudioFormat.ENCODING_PCM_8BIT;
					else
					{
						Log.i("info", "loadEffect(): bad frame size: " + e.frameSize);
						L.pushNil();
						return 1;
					}

					// Check byte rate.
					if (byteRate != e.rate * e.frameSize)
					{
						Log.i("info", "loadEffect(): bad avg byte rate: " + byteRate + " != " +
							e.rate + " * " + e.frameSize);
						L.pushNil();
						return 1;
					}

					// Check data size.
					if (dataSize % e.frameSize != 0)
					{
						Log.i("info", "loadEffect(): bad data size: " + dataSize + " % " +
							e.frameSize + " != 0");
						L.pushNil();
						return 1;
					}

					// Fill in more parameters of the effect object.
					e.raf = raf;
					e.dataEnd = 44L + dataSize;
					e.audioTrack = null;
					// 1024 is a multiple of every accepted frame size (1 to 8 bytes), so a full
					// read never ends mid-frame.
					e.buf = new byte[1024];
					e.gain = 1.0f;
					e.loop = 0;

					// Create new effect table object for Lua data-space.
					L.newTable();
					L.pushJavaObject(e);
					L.setField(-2, "object");
					// The "sound.effect" metatable is looked up at call time. It is created later
					// in this constructor, before any Lua code can call loadEffect.
					L.LgetMetatable("sound.effect");
					L.setMetaTable(-2);
					return 1;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function sound.loadEffect: " + e);
			// Drop the sound table. The functions that were not yet registered stay missing.
			L.pop(1);
			return;
		}
		L.setField(-2, "loadEffect");	// sound.loadEffect(filename)
		L.pop(1);



		// Create a metatable for effect data objects.

		L.LnewMetatable("sound.effect");
		// The metatable is its own __index, so play, stop, seek and volume stored in it are
		// reachable as effect:play() and so on.
		L.pushValue(-1);
		L.setField(-2, "__index");

		// effect.play(X [, GAIN [, LOOP]])
		//
		// Plays the effect and optionally sets the stereo gain.  Gain is a
		// float number that specifies the linear gain of both channels.
		// Default is 1.0.  If LOOP is specified and nonzero, the effect
		// loops from the start of its data until stopped.  Default is no
		// looping.  This function returns immediately, starting a new thread
		// that reads and plays the data through a new AudioTrack object.
		//
		// This function has no effect if there is already a running AudioTrack
		// object for this effect.

		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					L.getField(2, "object");
					final Effect effect = (Effect)L.toJavaObject(-1);
					L.pop(1);

					if (effect.audioTrack == null)
					{
						effect.gain = 1.0f;		// default: full volume
						effect.loop = 0;		// default: no looping
						// Omitted arguments fall back to the defaults. This means a gain set
						// earlier with volume() is replaced by 1.0 on each play.
						if (L.getTop() >= 3)
						{
							effect.gain = (float)L.LcheckNumber(3);
							if (L.getTop() >= 4)
								effect.loop = L.LcheckInteger(4);	// if nonzero, loop
						}

						// Create audio track. It is created before the play thread starts, so
						// a second play call sees it and starts no second thread.
						final int bufferSize = AudioTrack.getMinBufferSize(effect.rate,
							effect.channelConfig, effect.audioFormat);
						effect.audioTrack = new AudioTrack(
							AudioManager.STREAM_MUSIC, effect.rate, effect.channelConfig,
							effect.audioFormat, bufferSize, AudioTrack.MODE_STREAM);

						// Make a thread to play the sound.
						new Thread(new Runnable() {
							public void run() {
								effect.stopRequest = false;
								effect.audioTrack.setStereoVolume(effect.gain, effect.gain);
								effect.audioTrack.play();

								// Play  the file.
								for (;;)
								{
									// Stop if caller has done L:stop.
									if (effect.stopRequest)
										break;

									// Read a block of the data chunk; its end, or EOF, is -1.
									int rc;
									try {
										long left = effect.dataEnd - effect.raf.getFilePointer();
										rc = left > 0 ? effect.raf.read(effect.buf, 0, (int)Math.min(effect.buf.length, left)) : -1;
									}
									catch (IOException e) {
										Log.i("info", "effect.play(): read failed: " + e);
										break;
									}

									// Write to audio buffer or take appropriate action on
									// end of file.
									if (rc > 0)
										effect.audioTrack.write(effect.buf, 0, rc);
									else if (rc == -1)
									{
										// At end of file.  Either loop or stop cleanly.
										if (effect.loop == 0)
											break;
										try {
											// Jump past the 44-byte header to the first sample to
											// loop.
											effect.raf.seek(44);
										}
										catch (IOException e) {
											Log.i("info", "effect.play(): seek failed: " + e);
											break;
										}
									}
								}

								// We're done.  On a stop request flush the remaining buffer; at the
								// end of the data stop, which plays out what is still buffered, at
								// most one buffer's time, and wait that long.  Then release the
								// audio track.
								if (effect.stopRequest)
									effect.audioTrack.flush();
								else {
									effect.audioTrack.stop();
									try {
										Thread.sleep(1000L * bufferSize / effect.frameSize / effect.rate + 1);
									}
									catch (InterruptedException e) {
									}
								}
								effect.audioTrack.release();
								try {
									// Rewind to the first sample so the next play starts from the
									// beginning. This also discards any earlier seek().
									effect.raf.seek(44);
								}
								catch (IOException e) {
									Log.i("info", "effect.play(): seek failed: " + e);
								}
								effect.audioTrack = null;
							}
						}).start();
					}
					return 0;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function effect.play: " + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "play");


		// effect.stop(X)
		//
		// Stops a playing effect.  Note that play initiates a separate
		// thread to play the sound, so calling play and immediately
		// calling stop does not, likely, stop the play.

		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					L.getField(2, "object");
					final Effect effect = (Effect)L.toJavaObject(-1);
					L.pop(1);

					effect.stopRequest = true;
					return 0;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function effect.stop: " + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "stop");


		// effect.__gc(X)
		//
		// Called by the garbage collector.

		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					L.getField(2, "object");
					Effect effect = (Effect)L.toJavaObject(-1);
					L.pop(1);

					if (effect.raf != null)
					{
						try
						{
							effect.raf.close();
						}
						catch (Exception e)
						{
							// Ignore.
						}
					}
					return 0;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function effect.__gc: " + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "__gc");


		// effect.seek(X, SECONDS)
		//
		// Sets the playback point in the effect to SECONDS.  This is not
		// allowed if the effect is playing.

		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					L.getField(2, "object");
					Effect effect = (Effect)L.toJavaObject(-1);
					L.pop(1);

					if (effect.audioTrack == null)
					{
						// The seconds are converted to whole frames before multiplying, so the
						// offset stays frame-aligned. For example, 1.5 s at 44100 Hz stereo 16-bit
						// gives 66150 * 4 + 44 = 264644. The seek is ignored while playing.
						long offset = 44 + (int)(L.LcheckNumber(3) * effect.rate) * effect.frameSize;
						if (offset >= 0)
						{
							try
							{
								effect.raf.seek(offset);
							}
							catch (IOException e)
							{
								Log.i("info", "effect.seek(): failed: " + e);
							}
						}
					}
					return 0;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function effect.seek: " + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "seek");


		// effect.volume(X, GAIN)
		//
		// Sets the gain of a sound effect.  Gain is a floating number
		// between 0.0 (silent) and 1.0 (full volume).  Both channels
		// are set to the same gain.

		try
		{
			L.pushJavaFunction(new JavaFunction(L)
			{
				@Override
				public int execute() throws LuaException
				{
					L.getField(2, "object");
					final Effect effect = (Effect)L.toJavaObject(-1);
					L.pop(1);

					// The gain is stored even when not playing, but the next play call overwrites
					// it.
					effect.gain = (float)L.LcheckNumber(3);
					AudioTrack track = effect.audioTrack;
					if (track != null)
						track.setStereoVolume(effect.gain, effect.gain);
					return 0;
				}
			});
		}
		catch (Exception e)
		{
			Log.i("info", "Cannot push function effect.volume: " + e);
			L.pop(1);
			return;
		}
		L.setField(-2, "volume");

		// Pop the metatable, leaving the stack as it was on entry.
		L.pop(1);
	}
}
