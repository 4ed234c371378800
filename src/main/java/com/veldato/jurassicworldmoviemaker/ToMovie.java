/*
 * Encodes a sequence of bitmaps, and optionally raw 16-bit PCM audio, into an MPEG-4 file using
 * Android's MediaCodec H.264 and AAC encoders and a MediaMuxer, and exposes this to Lua as a
 * module table named tomovie. The constructor registers openMovie, addFrame, addAudioBuffer,
 * needAudio and closeMovie, and all of them work on the one encoder state kept in this object's
 * fields, so one movie is open at a time. The order of calls is openMovie, then any mix of
 * addFrame and addAudioBuffer (needAudio says which to feed next), then closeMovie. Each feeding
 * call queues one input and drains whatever output is ready. Samples encoded before both tracks
 * exist are held back until the muxer can start.
 */
package com.veldato.jurassicworldmoviemaker;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.nio.ByteBuffer;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class ToMovie {

    private static final String mimeH264 = "video/avc";
    private static final String mimeAAC = "audio/mp4a-latm";

    MediaFormat mVideoFormat;
    MediaFormat mAudioFormat;

    MediaCodec mVideoEncoder;
    MediaCodec mAudioEncoder;
    MediaMuxer mMuxer;

    ByteBuffer[] mVideoInBuffers;
    ByteBuffer[] mVideoOutBuffers;
    ByteBuffer[] mAudioInBuffers;
    ByteBuffer[] mAudioOutBuffers;

    /**
     * Reused for every dequeueOutputBuffer call on the matching encoder, so its contents change
     * with each dequeue; anything that must outlive that is copied with copyBufferInfo.
     */
    MediaCodec.BufferInfo mVideoBufferInfo;
    MediaCodec.BufferInfo mAudioBufferInfo;
    /**
     * The input flags are set once the end-of-stream buffer is queued. The output flags are set
     * once the encoder hands that buffer back, and after that addFrame or addAudioBuffer return 0
     * at once.
     */
    boolean mVideoInputEOS;
    boolean mVideoOutputEOS;
    boolean mAudioInputEOS;
    boolean mAudioOutputEOS;

    int mVideoTrackIndex;
    int mAudioTrackIndex;
    /**
     * Total bytes of PCM queued to the audio encoder; divided by 2 bytes per sample per channel,
     * it gives the sample count used for audio timestamps and for needAudio.
     */
    int mAudioSize;
    int mAudioSampleRate;
    double mAudioSampleUsecs;

    int mWidth;
    int mHeight;
    int mFrameSize;
    int mEnd;
    int mNumAudioChannels;
    int mFrameNumber;

    double mFrameRate;
    /**
     * Microseconds per frame, e.g. 33333.33 at 30 fps; frame n is stamped n times this.
     */
    double mFrameUsecs;

    byte[] mBulk;
    int[] mConv;

    /**
     * Encoded samples from whichever track got its format first, kept with their codec output
     * indices and copied infos until the muxer starts. There is room for 10, and one more makes
     * the feeding call fail.
     */
    int mNumHelds;
    ByteBuffer[] mHeldBuffers;
    MediaCodec.BufferInfo[] mHeldBufferInfos;
    int[] mHeldIndices;

    /**
     * Set once MediaMuxer.start has run, which happens only after every needed track is added;
     * until then output buffers are held instead of being written and released.
     */
    boolean mMuxing;

    /**
     * True between a successful openMovie and closeMovie or cleanup; the Lua wrappers check it
     * before touching the encoders.
     */
    boolean mOpen;

    RgbYuv rgbYuv;

    /**
     * Builds the tomovie table, makes it a global and sets package.loaded.tomovie so a later
     * require treats the module as already loaded, then stores each Java function in the table.
     */
    public ToMovie(LuaState L) {
        
        Log.i("info", "ToMovie: constructor invoked");

        mVideoEncoder = null;
        mAudioEncoder = null;
        mMuxer = null;

        mNumHelds = 0;
        mMuxing = false;
        mOpen = false;
        
        L.newTable();
        // The copy is consumed by setGlobal, which leaves the table on top for the field stores
        // below.
        L.pushValue(-1);
        L.setGlobal("tomovie");
        L.getGlobal("package");
        L.getField(-1, "loaded");
        L.pushBoolean(true);
        L.setField(-2, "tomovie");
        // Pops package.loaded and package, leaving only the tomovie table; each setField(-2, ...)
        // below stores the function just pushed at -1 into it.
        L.pop(2);

        // the arguments on the Lua stack:
        // 1 tomovie table
        // 2 path to video
        // 3 frame rate
        // 4 image
        // 5 optional audio data
        // 6 number of audio channels (only with audio data)

        try {

            // openMovie takes the output path, the frame rate and a first image, sizes the video
            // from that image, creates and starts the encoders and muxer, then encodes the image
            // as frame 0. It pushes 0 on success and 1 when an exception is caught; the
            // early-return paths push nothing, so Lua receives no result.
            L.pushJavaFunction(new JavaFunction(L) {
                @Override
                public int execute() throws LuaException {
                
                    String path = L.LcheckString(2);

                    mFrameRate = L.LcheckNumber(3);

                    // The image argument is a table whose "object" field holds the Java
                    // Image.IImage that carries the bitmap.
                    L.getField(4, "object");
                    Image.IImage imgImage = (Image.IImage) L.toJavaObject(-1);
                    L.pop(1);
                    
                    Bitmap bitmap = imgImage.bitmap;

                    // if argument on stack, must be byte array of audio data
                    if (L.isString(5)) {
                        L.toByteArray(5);
                        mNumAudioChannels = (int) L.LcheckNumber(6);
                        // Only 1 or 2 channels configure an audio track; 0 passes this check and
                        // leaves audio off, just as when no audio string is given.
                        if (mNumAudioChannels < 0 || mNumAudioChannels > 2) {
                            Log.i("info", "openMovie: bad number of audio channels");
                            return 0;
                        }
                    } else {
                        mNumAudioChannels = 0;
                    }

                    try {

                        Log.i("info", "openMovie() invoked number audio channels " + mNumAudioChannels);

                        mWidth = bitmap.getWidth();
                        mHeight = bitmap.getHeight();

                        mVideoFormat = MediaFormat.createVideoFormat(mimeH264, mWidth, mHeight);
                        // The encoder is told to expect semi-planar YUV 4:2:0 input at 2 Mbit/s,
                        // with a key frame every 10 seconds. KEY_FRAME_RATE takes an int, so 29.97
                        // fps is stated as 29, while timestamps still use the exact rate.
                        mVideoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        mVideoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 2000000);
                        mVideoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, (int) mFrameRate);
                        mVideoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

                        mVideoEncoder = MediaCodec.createEncoderByType(mimeH264);
                        if (mVideoEncoder == null) {
                            Log.i("info", "openMovie: could not create video encoder");
                            cleanup();
                            return 0;
                        }
                        Log.i("info", "openMovie: video encoder created");

                        mVideoEncoder.configure(mVideoFormat, null, null,
                            MediaCodec.CONFIGURE_FLAG_ENCODE);
                        Log.i("info", "openMovie: video encoder configured");
                        mVideoEncoder.start();
                        Log.i("info", "openMovie: video encoder started");
                        // These arrays are indexed by the buffer indices that the dequeue calls
                        // return; the output array is fetched again when the encoder reports
                        // INFO_OUTPUT_BUFFERS_CHANGED.
                        mVideoInBuffers = mVideoEncoder.getInputBuffers();
                        mVideoOutBuffers = mVideoEncoder.getOutputBuffers();
                        mVideoBufferInfo = new MediaCodec.BufferInfo();
                        mVideoInputEOS = false;
                        mVideoOutputEOS = false;

                        mFrameNumber = 0;

                        if (mNumAudioChannels > 0) {

                            // Audio input is taken to be 44100 Hz, so one sample lasts about 22.68
                            // microseconds.
                            mAudioSampleRate = 44100;
                            mAudioSampleUsecs = 1000000.0 / mAudioSampleRate;

                            mAudioFormat = MediaFormat.createAudioFormat(mimeAAC, mAudioSampleRate,
                                mNumAudioChannels);
                            mAudioFormat.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
                            mAudioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                                MediaCodecInfo.CodecProfileLevel.AACObjectHE);

                            mAudioEncoder = MediaCodec.createEncoderByType(mimeAAC);
                            if (mAudioEncoder == null) {
                                Log.i("info", "openMovie: could not create audio encoder");
                                cleanup();
                                return 0;
                            }
                            Log.i("info", "openMovie: audio encoder created");

                            mAudioEncoder.configure(mAudioFormat, null, null,
                                MediaCodec.CONFIGURE_FLAG_ENCODE);
                            Log.i("info", "openMovie: audio encoder configured");
                            mAudioEncoder.start();
                            Log.i("info", "openMovie: audio encoder started");
                            mAudioInBuffers = mAudioEncoder.getInputBuffers();
                            mAudioOutBuffers = mAudioEncoder.getOutputBuffers();
                            mAudioBufferInfo = new MediaCodec.BufferInfo();
                            mAudioInputEOS = false;
                            mAudioOutputEOS = false;

                            mAudioSize = 0;

                        }

                        // Tracks are not added here; each one is added when its encoder first
                        // reports its output format.
                        mMuxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                        if (mMuxer == null) {
                            Log.i("info", "openMovie: could not get muxer");
                            cleanup();
                            return 0;
                        }
                        Log.i("info", "openMovie: got muxer");

                        // One frame in YUV 4:2:0 is the luma plane plus half as much chroma:
                        // 640x480 gives 307200 pixels and 460800 bytes.
                        mFrameSize = mWidth * mHeight;
                        mEnd = (mFrameSize * 3) >> 1;
                        mBulk = new byte[mEnd];
                        mConv = new int[mFrameSize];

                        // e.g. 25 fps gives 40000 microseconds per frame.
                        mFrameUsecs = 1000000.0 / mFrameRate;

                        mHeldBuffers = new ByteBuffer[10];
                        mHeldBufferInfos = new MediaCodec.BufferInfo[10];
                        mHeldIndices = new int[10];
                        mNumHelds = 0;

                        // -1 marks a track not yet added; the format-changed branches in addFrame
                        // and addAudioBuffer fill these in.
                        mVideoTrackIndex = -1;
                        mAudioTrackIndex = -1;

                        rgbYuv = new RgbYuv(mWidth, mHeight);
        
                        // mOpen is set before the first frame is encoded. If that frame fails,
                        // cleanup clears everything and nothing is pushed.
                        mOpen = true;
                        if (addFrame(bitmap) != 0) {
                            cleanup();
                            mOpen = false;
                            return 0;
                        }

                        Log.i("info", "openMovie: succeeded");
                        L.pushNumber(0); // succeeded

                    } catch (Exception e) {
                        
                        Log.i("info", "Problem with " + path + " " + e);
                        cleanup();
                        L.pushNumber(1);

                    }

                    return 1;

                }

            });

        } catch(Exception e) {

            Log.i("info", "Cannot push function tomovie.openMovie: " + e);
            // If a function cannot be pushed, one slot is popped and registration stops, so this
            // function and every later one is missing from the table.
            L.pop(1);
            return;

        }

        L.setField(-2, "openMovie");   
                              
        try {

            // addFrame(image) reads the image from the third argument's "object" field. It pushes
            // 0 once the frame is queued and ready output is drained, and 1 when no movie is open
            // or encoding fails; an exception pushes nothing.
            L.pushJavaFunction(new JavaFunction(L) {

                @Override
                public int execute() throws LuaException {

                    L.getField(3, "object");
                    Image.IImage imgImage = (Image.IImage) L.toJavaObject(-1);
                    L.pop(1);

                    Bitmap bitmap = imgImage.bitmap;

                    try {

                        if (!mOpen) {
                            Log.i("info", "addFrame: not open");
                            L.pushNumber(1); // failed
                        } else if (addFrame(bitmap) != 0) {
                            L.pushNumber(1); // failed
                        } else {
                            L.pushNumber(0); // succeeded
                        }

                    } catch (Exception e) {

                        Log.i("info", "addFrame(): " + e);
                        return 0;

                    }

                    return 1;

                }

            });

        } catch(Exception e) {

            Log.i("info", "Cannot push function tomovie:addFrame: " + e);
            L.pop(1);
            return;

        }

        L.setField(-2, "addFrame");   
                              
        try {

            // addAudioBuffer(chunk) takes the third argument as a Lua string of raw PCM bytes and
            // queues it as one input buffer. It pushes 1 when no movie is open or the movie was
            // opened without audio.
            L.pushJavaFunction(new JavaFunction(L) {

                @Override
                public int execute() throws LuaException {

                    byte[] audioChunk = L.toByteArray(3);

                    try {

                        if (!mOpen || mNumAudioChannels == 0) {
                            if (!mOpen) {
                                Log.i("info", "addAudioBuffer: not open");
                            } else {
                                Log.i("info", "addAudioBuffer: no audio channels");
                            }
                            L.pushNumber(1); // failed
                        } else if (addAudioBuffer(audioChunk) != 0) {
                            L.pushNumber(1); // failed
                        } else {
                            L.pushNumber(0); // succeeded
                        }

                    } catch (Exception e) {

                        Log.i("info", "addAudioBuffer(): " + e);
                        return 0;

                    }

                    return 1;

                }

            });

        } catch(Exception e) {

            Log.i("info", "Cannot push function tomovie:addAudioBuffer: " + e);
            L.pop(1);
            return;

        }

        L.setField(-2, "addAudioBuffer");   
                              
        try {

            // needAudio pushes 1 while the audio queued so far ends at or before the video time,
            // so the script can keep both streams level. Stereo example: after 4096 bytes there
            // are 1024 samples × 22.68 ≈ 23220 µs; with 3 frames at 30 fps the video is at 100000
            // µs, so 1 is pushed. Without an open movie or audio it returns no result.
            L.pushJavaFunction(new JavaFunction(L) {

                @Override
                public int execute() throws LuaException {

                    try {

                        if (!mOpen || mNumAudioChannels == 0) {
                            return 0;
                        } else if (mAudioSize / (2 * mNumAudioChannels) * mAudioSampleUsecs <=
                            mFrameNumber * mFrameUsecs) {
                            L.pushNumber(1); // YES, needs audio
                        } else {
                            L.pushNumber(0); // NO, doesn't need audio
                        }

                    } catch (Exception e) {

                        Log.i("info", "needAudio(): " + e);
                        return 0;

                    }

                    return 1;

                }

            });

        } catch(Exception e) {

            Log.i("info", "Cannot push function tomovie:needAudio: " + e);
            L.pop(1);
            return;

        }

        L.setField(-2, "needAudio");   
                              
        try {

            // closeMovie sends end of stream to the video encoder and, if there is one, the audio
            // encoder, draining each until it returns the EOS buffer. It then stops and releases
            // the encoders, then stops the muxer, which finishes the file. A failed drain releases
            // everything through cleanup.
            L.pushJavaFunction(new JavaFunction(L) {

                @Override
                public int execute() throws LuaException {

                    try {

                        if (!mOpen) {
                            Log.i("info", "closeMovie: not open");
                            L.pushNumber(1); // failed
                        } else if (addFrame(null) != 0) {
                            cleanup();
                            L.pushNumber(1); // failed
                        } else if (mNumAudioChannels > 0 && addAudioBuffer(null) != 0) {
                            cleanup();
                            L.pushNumber(1); // failed
                        } else {

                            // Stopping happens only after both drains above have written every
                            // sample.
                            if (mVideoEncoder != null) {
                                mVideoEncoder.stop();
                                mVideoEncoder.release();
                                mVideoEncoder = null;
                            }

                            if (mAudioEncoder != null) {
                                mAudioEncoder.stop();
                                mAudioEncoder.release();
                                mAudioEncoder = null;
                            }

                            if (mMuxer != null) {
                                mMuxer.stop();
                                mMuxer.release();
                                mMuxer = null;
                            }

                            // cleanup still runs to close rgbYuv and drop the buffer arrays; the
                            // nulls set just above stop it from releasing the codecs or muxer a
                            // second time.
                            cleanup();

                            mMuxing = false;
                            mOpen = false;

                            L.pushNumber(0); // succeeded

                        }

                    } catch (Exception e) {

                        Log.i("info", "closeMovie(): " + e);
                        cleanup();
                        return 0;

                    }

                    return 1;

                }

            });

        } catch(Exception e) {

            Log.i("info", "Cannot push function tomovie:closeMovie: " + e);
            L.pop(1);
            return;

        }

        L.setField(-2, "closeMovie");   
                              
        L.pop(1);

    }

    /**
     * Queues one frame, or end of stream when bitmap is null, then drains encoder output into the
     * muxer or the held list. With a bitmap it returns 0 once its input is queued and the encoder
     * has no output ready; with null it keeps draining until the EOS buffer comes out. It returns
     * 1 on a state it cannot go on from, and callers decide about cleanup.
     */
    int addFrame(Bitmap bitmap) {

        boolean addedFrame = false;

        while (true) {

            if (mVideoOutputEOS) {
                return 0;
            }

            if (!addedFrame) {

                // Waits up to 10 ms for an input buffer. If none is free, the loop drains output
                // instead, which frees input buffers, and tries again on the next pass.
                int inputIndex = mVideoEncoder.dequeueInputBuffer(10000);
                if (inputIndex >= 0) {

                    // Rounded to the nearest microsecond: frame 3 at 30 fps is 100000.0 + 0.5,
                    // giving 100000. The EOS buffer takes the time just after the last frame.
                    long ptsUsecs = (long) (mFrameNumber * mFrameUsecs + 0.5);

                    if (bitmap == null) {
                        mVideoEncoder.queueInputBuffer(inputIndex, 0, 0, ptsUsecs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mVideoInputEOS = true;
                    } else {

                        ByteBuffer inputBuffer = mVideoInBuffers[inputIndex];
                        inputBuffer.clear();

                        rgbYuv.convert(bitmap, inputBuffer);

                        // The whole frame of mEnd bytes is queued. mFrameNumber advances only for
                        // real frames, so later timestamps and needAudio count only those.
                        mVideoEncoder.queueInputBuffer(inputIndex, 0, mEnd, ptsUsecs, 0);

                        mFrameNumber++;

                    }

                    addedFrame = true;

                }

            }

            int outputIndex = mVideoEncoder.dequeueOutputBuffer(mVideoBufferInfo, 10000);

            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                // Keeps waiting while the input is not yet queued or while draining for EOS;
                // otherwise the frame is in, and later output is collected on a later call.
                if (!addedFrame || bitmap == null) {
                    continue;
                } else {
                    return 0;
                }

            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                mVideoOutBuffers = mVideoEncoder.getOutputBuffers();
                continue;

            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                // The track is added from the encoder's actual output format, not from the format
                // used to configure it.
                mVideoFormat = mVideoEncoder.getOutputFormat();
                if (mVideoTrackIndex < 0) {
                    mVideoTrackIndex = mMuxer.addTrack(mVideoFormat);
                    // start muxing once every track is known; held buffers are audio ones
                    if (mNumAudioChannels == 0 || mAudioTrackIndex >= 0) {
                        mMuxer.start();
                        mMuxing = true;
                        for (int i = 0; i < mNumHelds; i++) {
                            if (mHeldBuffers[i] != null) {
                                Log.i("info", "addFrame: writing held buffer with index " +
                                    mHeldIndices[i]);
                                mMuxer.writeSampleData(mAudioTrackIndex, mHeldBuffers[i],
                                    mHeldBufferInfos[i]);
                                Log.i("info", "addFrame: releasing held buffer with index " +
                                    mHeldIndices[i]);
                                mAudioEncoder.releaseOutputBuffer(mHeldIndices[i], false);
                                mHeldBuffers[i] = null;
                            }
                        }
                        mHeldBuffers = null;
                        mHeldBufferInfos = null;
                        mHeldIndices = null;
                        mNumHelds = 0;
                    }
                    continue;
                }
                // A second format change after the track is added is treated as a failure.
                Log.i("info", "addFrame: changed again?");
                return 1;

            } else if (outputIndex < 0) {

                // Other negative results are logged and the loop keeps polling.
                Log.i("info", "addFrame: unexpected result: " + outputIndex);
                continue;

            }

            ByteBuffer outputBuffer = mVideoOutBuffers[outputIndex];

            if (outputBuffer != null) {

                // Narrows the buffer to the encoded bytes the encoder reported.
                outputBuffer.position(mVideoBufferInfo.offset);
                outputBuffer.limit(mVideoBufferInfo.offset + mVideoBufferInfo.size);

                // Codec-config buffers are never written as samples; the else branch releases them
                // at once.
                if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {

                    if (mVideoBufferInfo.size != 0) {

                        // Encoded data arriving before the track exists means the format-changed
                        // event was not seen, so the call fails.
                        if (mVideoTrackIndex < 0) {
                            Log.i("info", "addFrame: no video track index");
                            return 1;
                        }

                        if (mMuxing) {

                            mMuxer.writeSampleData(mVideoTrackIndex, outputBuffer, mVideoBufferInfo);

                        } else {

                            // Held buffers stay out of the encoder's hands until they are written,
                            // so the count is capped at 10 rather than growing.
                            if (mNumHelds >= 10) {
                                Log.i("info", "addFrame: too many held buffers");
                                return 1;
                            }

                            Log.i("info", "addFrame: holding buffer with index " + outputIndex);
                            mHeldBuffers[mNumHelds] = outputBuffer;
                            // The info is copied because mVideoBufferInfo is overwritten on the
                            // next dequeue.
                            mHeldBufferInfos[mNumHelds] = copyBufferInfo(mVideoBufferInfo);
                            mHeldIndices[mNumHelds] = outputIndex;
                            mNumHelds++;

                        }

                    }

                    if ((mVideoBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("info", "addFrame: EOS");
                        mVideoOutputEOS = true;
                    }

                    // A held buffer is released only after it is written when muxing starts;
                    // releasing it here would return it to the encoder before that.
                    if (mMuxing) {
                        mVideoEncoder.releaseOutputBuffer(outputIndex, false);
                    }

                } else {
                    mVideoEncoder.releaseOutputBuffer(outputIndex, false);
                }

            } else {

                Log.i("info", "addFrame: mVideoOutBuffers[" + outputIndex + "] was null");
                return 1;

            }

        }

    }

    /**
     * Does for audio what addFrame does for video. It queues one PCM chunk, or end of stream when
     * audioChunk is null, drains encoded AAC into the muxer or the held list, and flushes held
     * video samples when the audio track completes the set.
     */
    int addAudioBuffer(byte[] audioChunk) {

        boolean addedBuffer = false;

        while (true) {

            if (mAudioOutputEOS) {
                return 0;
            }

            if (!addedBuffer) {

                int inputIndex = mAudioEncoder.dequeueInputBuffer(10000);
                if (inputIndex != -1) {

                    // Stamped from the samples queued so far: mono after 88200 bytes is 44100
                    // samples × 22.676 µs, about 1000000 µs, with 0.5 added for rounding.
                    long ptsUsecs = (long)
                        ((mAudioSize / (2 * mNumAudioChannels)) * mAudioSampleUsecs + 0.5);

                    if (audioChunk == null) {

                        mAudioEncoder.queueInputBuffer(inputIndex, 0, 0, ptsUsecs,
                            MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        mAudioInputEOS = true;

                    } else {

                        ByteBuffer inputBuffer = mAudioInBuffers[inputIndex];
                        inputBuffer.clear();
                        // The chunk must fit in the codec input buffer; otherwise put throws, and
                        // the Lua wrapper's catch returns no result.
                        inputBuffer.put(audioChunk);

                        mAudioEncoder.queueInputBuffer(inputIndex, 0, audioChunk.length, ptsUsecs, 0);

                        // Only real chunks grow mAudioSize, which moves both the next timestamp
                        // and the answer from needAudio.
                        mAudioSize += audioChunk.length;

                    }

                    addedBuffer = true;

                }

            }

            int outputIndex = mAudioEncoder.dequeueOutputBuffer(mAudioBufferInfo, 10000);

            if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {

                // As in addFrame, waits while the input is not yet queued or while draining for
                // EOS.
                if (!addedBuffer || audioChunk == null) {
                    continue;
                } else {
                    return 0; // succeeded
                }

            } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {

                Log.i("info", "addAudioBuffer: INFO_OUTPUT_BUFFERS_CHANGED");
                mAudioOutBuffers = mAudioEncoder.getOutputBuffers();
                continue;

            } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {

                mAudioFormat = mAudioEncoder.getOutputFormat();
                Log.i("info", "addAudioBuffer: new format: " + mAudioFormat);

                if (mAudioTrackIndex < 0) {
                    mAudioTrackIndex = mMuxer.addTrack(mAudioFormat);
                    // start muxing once every track is known; held buffers are video ones
                    if (mVideoTrackIndex >= 0) {
                        mMuxer.start();
                        mMuxing = true;
                        for (int i = 0; i < mNumHelds; i++) {
                            if (mHeldBuffers[i] != null) {
                                Log.i("info", "addAudioBuffer: writing held buffer with index " + mHeldIndices[i]);
                                mMuxer.writeSampleData(mVideoTrackIndex, mHeldBuffers[i], mHeldBufferInfos[i]);
                                Log.i("info", "addAudioBuffer: releasing held buffer with index " + mHeldIndices[i]);
                                mVideoEncoder.releaseOutputBuffer(mHeldIndices[i], false);
                                mHeldBuffers[i] = null;
                            }
                        }
                        mHeldBuffers = null;
                        mHeldBufferInfos = null;
                        mHeldIndices = null;
                        mNumHelds = 0;
                    }
                    continue;

                }

                // A second format change after the audio track is added is treated as a failure.
                Log.i("info", "addAudioBuffer: changed again?");
                return 1;

            } else if (outputIndex < 0) {

                Log.i("info", "addAudioBuffer: unexpected result: " + outputIndex);
                continue;

            }

            ByteBuffer outputBuffer = mAudioOutBuffers[outputIndex];

            if (outputBuffer != null) {

                outputBuffer.position(mAudioBufferInfo.offset);
                outputBuffer.limit(mAudioBufferInfo.offset + mAudioBufferInfo.size);

                if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {

                    if (mAudioBufferInfo.size != 0) {

                        if (mAudioTrackIndex < 0) {
                            Log.i("info", "addAudioBuffer: no audio track index");
                            return 1;
                        }

                        if (mMuxing) {

                            mMuxer.writeSampleData(mAudioTrackIndex, outputBuffer, mAudioBufferInfo);

                        } else {

                            if (mNumHelds >= 10) {
                                Log.i("info", "addAudioBuffer: too many held buffers");
                                return 1;
                            }

                            Log.i("info", "addAudioBuffer: holding buffer with index " +
                                outputIndex);
                            mHeldBuffers[mNumHelds] = outputBuffer;
                            // The info is copied because mAudioBufferInfo is overwritten on the
                            // next dequeue.
                            mHeldBufferInfos[mNumHelds] = copyBufferInfo(mAudioBufferInfo);
                            mHeldIndices[mNumHelds] = outputIndex;
                            mNumHelds++;

                        }

                    }

                    if ((mAudioBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        Log.i("info", "addAudioBuffer: EOS");
                        mAudioOutputEOS = true;
                    }

                    // Held audio buffers are released by addFrame after it writes them, so they
                    // are not released here.
                    if (mMuxing) {
                        mAudioEncoder.releaseOutputBuffer(outputIndex, false);
                    }

                } else {
                    mAudioEncoder.releaseOutputBuffer(outputIndex, false);
                }

            } else {

                Log.i("info", "addAudioBuffer: mAudioOutBuffers[" + outputIndex + "] was null");
                return 1;

            }

        }

    }

    /**
     * Copies the four fields into a new object, so a held buffer keeps the offset, size, time and
     * flags it was dequeued with.
     */
    MediaCodec.BufferInfo copyBufferInfo(MediaCodec.BufferInfo other) {

        MediaCodec.BufferInfo theCopy = new MediaCodec.BufferInfo();

        theCopy.offset = other.offset;
        theCopy.size = other.size;
        theCopy.presentationTimeUs = other.presentationTimeUs;
        theCopy.flags = other.flags;

        return theCopy;

    }

    /**
     * Releases the codecs and the muxer still held, which closeMovie has already stopped and
     * released on success, closes the converter, drops the references and marks the movie not
     * open.
     */
    void cleanup() {

        mVideoFormat = null;
        mAudioFormat = null;

        if (mVideoEncoder != null) mVideoEncoder.release();
        if (mAudioEncoder != null) mAudioEncoder.release();
        // A muxer exception is logged and swallowed, so the remaining references are still
        // dropped.
        try {
            if (mMuxer != null) mMuxer.release();
        } catch (Exception e) {
            Log.i("info", "cleanup: " + e);
        }
        if (rgbYuv != null) rgbYuv.close();
        mMuxing = false;
        mOpen = false;

        mVideoEncoder = null;
        mAudioEncoder = null;
        mMuxer = null;

        mVideoInBuffers = null;
        mVideoOutBuffers = null;

        mAudioInBuffers = null;
        mAudioOutBuffers = null;

        mVideoBufferInfo = null;
        mAudioBufferInfo = null;

        mBulk = null;
        mConv = null;

        mHeldBuffers = null;
        mHeldBufferInfos = null;
        mHeldIndices = null;

    }

}
