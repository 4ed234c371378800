/*
 * Exposes video and audio decoding to Lua. The constructor builds a global "movie" table of Java
 * functions. openMovie opens a file, or an asset copied to a file, with MediaExtractor. It sets up
 * a MediaCodec video decoder that renders into a SurfaceTexture-backed Surface, and optionally an
 * audio decoder, then returns a table whose "object" field holds an IMovie. The other functions
 * read that table from stack index 2 and act on its IMovie: nextFrame draws each decoded frame
 * with GL into a texture or Bitmap, seekFrame and rewindMovie reposition through a key-frame index
 * built while decoding, and closeMovie frees everything.
 */
package com.veldato.jurassicworldmoviemaker;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.util.Log;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.keplerproject.luajava.JavaFunction;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class Movie {
  /**
   * Asset name most recently copied out to a file; with filePathForAsset it lets a repeated open
   * of the same asset reuse the copy instead of copying again.
   */
  String lastAssetPath;
  /**
   * Chooses which of the two copy file names the next asset copy uses; it only ever holds 0 or 1.
   */
  int lastAssetCounter = 0;
  String filePathForAsset;

  public Movie(LuaState L){
    // The new table is both stored as the global "movie" and left on the stack, so each later
    // setField(-2, ...) adds a function to it until the final pop at the end of the constructor.
    L.newTable();
    L.pushValue(-1);
    L.setGlobal("movie");

    L.getGlobal("package"); L.getField(-1, "loaded"); L.pushBoolean(true); L.setField(-2, "movie"); L.pop(2); //package.loaded.movie=true;

  try{
    // openMovie reads the path from stack index 2 and an optional option mask from index 3. It
    // returns one table holding the IMovie under "object", or no values on any failure.
    L.pushJavaFunction(new JavaFunction(L) {
        public int execute() throws LuaException{
          String path = L.LcheckString(2);
          IMovie m = new IMovie();
          // Without an option mask, only video is decoded.
          m.mOptAudio = false;
          m.mOptVideo = true;
          
          try{
          // Bit 1 selects audio and bit 2 selects video, e.g. 3 opens both, 1 opens audio only,
          // and 2 matches the default.
          if(L.getTop()>=3){
             int options=L.LcheckInteger(3);
             m.mOptAudio=(options&1)==1;
             m.mOptVideo=(options&2)==2;
          }
          
          try{
            m.mExtractor = new MediaExtractor();
            if(m.mExtractor==null){
               Log.i("info", "openMovie: could not get extractor"); 
               return 0;
            }
            Log.i("info", "open video ->" + path);
            
            
            String readableFile=null;
            // A path starting with "/" is read directly; anything else is treated as an asset name
            // and must be copied to a real file first.
            if (path.startsWith("/")) {
              m.mExtractor.setDataSource(path);
              readableFile=path;
              Log.i("info", "real file open video ->" + path); 
           }
           else {
           
           //already copied the file
           if (path.equals(lastAssetPath)){
             m.mExtractor.setDataSource(filePathForAsset);
             readableFile=filePathForAsset;
             }
             else {
               try{
                   // assets are copied alternately into two files
                   int assetCounter=lastAssetCounter;
                   lastAssetCounter=lastAssetCounter+1;
                   if (lastAssetCounter>1) lastAssetCounter=0;
                   String fname="ttmovie"+assetCounter+".mp4";
                   String assetFile = BasicGLSurfaceview.assetToFile(path, fname);
                   Log.i("info", "copy asset to"+assetFile);
                 
                   m.mExtractor.setDataSource(assetFile);
                  // The cache is updated only after setDataSource succeeded, so a failed copy is
                  // never reused.
                  lastAssetPath=path;
                   filePathForAsset= assetFile;
                   readableFile=assetFile;
               }
               catch (Exception e) {
               Log.i("info", "openMovie: setDataSource("+path+") failed: " + e);
               m.mExtractor.release();
               return 0;
               }
               }
               }
            
            // The rotation is read with a separate retriever on the same readable file and kept as
            // the metadata string. If the metadata holds no rotation, extractMetadata gives null,
            // which getOrientation later reports as 0.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(readableFile);
            m.angle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            retriever.release();
            
            int nTracks = m.mExtractor.getTrackCount();
            MediaFormat format=null, audioFormat=null, fmt=null;
            String mime=null, videoMime=null, audioMime=null;
            int videoIndex=-1, audioIndex=-1;
            // The loop stops as soon as it has what the options need. With audio off it stops at
            // the first video track; with video off it stops at the first audio track; with both
            // on it stops once one of each has been seen.
            for(int i=0; i<nTracks; ++i) {
               fmt = m.mExtractor.getTrackFormat(i);
               mime = fmt.getString(MediaFormat.KEY_MIME);
               if(mime.startsWith("video/")) {
                  videoIndex = i;
                  format = fmt;
                  videoMime = mime;
                  if(!m.mOptAudio || audioIndex>=0)
                     break;
               }
               else if(mime.startsWith("audio/")) {
                  audioIndex = i;
                  audioFormat = fmt;
                  audioMime = mime;
                  if(!m.mOptVideo || videoIndex>=0)
                     break;
               }
            }
            // Video setup only runs when video was requested, and a missing video track fails the
            // whole open.
            if(m.mOptVideo) {
               if(videoIndex<0) {
                  Log.i("info", "openMovie: no video track found in "+path);
                  m.mExtractor.release();
                  return 0;
               }
               m.mExtractor.selectTrack(videoIndex);
               Log.i("info", "openMovie: selected track"+videoIndex+" ("+videoMime+"): " + format);
      
               // Stride and slice height start equal to width and height; getFrame may replace
               // them with values from the decoder's output format.
               m.mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
               m.mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
               m.mSliceHeight = m.mHeight;
               m.mStride = m.mWidth;
               // This creates GL textures, programs and framebuffers sized to the video, so
               // openMovie must run on a thread with a current GL context.
               m.mStManager.setupTextureCopy(m.mWidth, m.mHeight);
               if(m.mWidth<=0 || m.mHeight<=0) {
                  Log.i("info", "openMovie: illegal video size");
                  m.mExtractor.release();
                  return 0;
               }
               // Some containers store the frame rate as an integer, which makes getFloat throw;
               // the integer is tried next, and 30 fps is used if neither exists.
               try{
                  m.mFrameRate = format.getFloat(MediaFormat.KEY_FRAME_RATE);
               }
               catch(Exception exc) {
                  try{
                     m.mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
                  }
                  catch(Exception exep){
                     Log.i("info", "openMovie: no frame rate");
                     m.mFrameRate = 30.;
                  }
               }
               m.mVideoDecoder = MediaCodec.createDecoderByType(videoMime);
               MediaCodecInfo videoCodecInfo = m.mVideoDecoder.getCodecInfo();
               videoCodecInfo.getCapabilitiesForType(videoMime);
               if(m.mVideoDecoder==null) {
                  Log.i("info", "openMovie: could not create video decoder");
                  return 0;
               }
               // decode straight into the surface texture
               m.mVideoDecoder.configure(format, m.mStManager.getSurface(), null, 0);
               // Because the decoder was configured with the Surface, its output buffers carry no
               // pixels for this code; frames reach the SurfaceTexture when getFrame releases a
               // buffer with rendering on.
               m.mVideoDecoder.start();
               // Fetched once here; getFrame indexes this array with the index returned by
               // dequeueInputBuffer.
               m.mVideoInBuffers = m.mVideoDecoder.getInputBuffers();
               m.mVideoBufferInfo = new MediaCodec.BufferInfo();
               m.mFrameSize = m.mWidth*m.mHeight;
               // One and a half bytes per pixel, e.g. 1280x720 gives 921600 pixels and 1382400
               // bytes.
               m.mEnd = (m.mFrameSize*3) >> 1;
               m.mBulk = new byte[m.mEnd];
               m.mConv = new int[m.mFrameSize];
               m.mIntBuffer = IntBuffer.wrap(m.mConv);
               m.mBufferRef = new ByteBuffer[1];
               m.mIndexRef = new int[1];
               // Decoding state starts empty; mFrameCount and the two index arrays fill in as
               // getFrame feeds samples.
               m.mVideoInputEOS = false;
               m.mVideoOutputEOS = false;
               m.mFrameCountDone = false;
               m.mFrameCount = 0;
               m.mNextInputFrame = 0;
               m.mNextOutputFrame = 0;
               // Room for 300 frames in the key-frame index; getFrame grows both arrays by 300
               // whenever they fill.
               m.mAllocCount = 300;
               m.mPresTimes = new long[m.mAllocCount];
               m.mPrevKey = new int[m.mAllocCount];
               // Duration in microseconds, used by frameCount to estimate the number of frames.
               m.mDuration = format.getLong(MediaFormat.KEY_DURATION);
            }
            if(m.mOptAudio && audioIndex>=0) {
               // So we have an audio track, select it on an extractor of its own, so that the
               // audio and video decoders each read only their own track's samples
               m.mAudioExtractor = new MediaExtractor();
               m.mAudioExtractor.setDataSource(readableFile);
               m.mAudioExtractor.selectTrack(audioIndex);
               // The audio decoder gets no Surface, so getAudioChunk reads decoded bytes from
               // mAudioOutBuffers itself.
               m.mAudioDecoder = MediaCodec.createDecoderByType(audioMime);
               m.mAudioDecoder.configure(audioFormat, null, null, 0);
               m.mAudioDecoder.start();
               m.mAudioInBuffers = m.mAudioDecoder.getInputBuffers();
               m.mAudioOutBuffers = m.mAudioDecoder.getOutputBuffers();
               m.mAudioBufferInfo = new MediaCodec.BufferInfo();
               // Index 0 holds the channel count and index 1 the sample rate; getAudioChunk
               // refreshes both when the decoder reports a new output format.
               m.mAudioDesc = new int[2];
               m.mAudioDesc[0] = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
               m.mAudioDesc[1] = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
               m.mAudioInputEOS = false;
               m.mAudioOutputEOS = false;
            }
            // Set only after every step above succeeded; all other functions refuse to work while
            // it is false.
            m.mOpen = true;
            // The result table carries the IMovie as a Java object, which every other movie
            // function reads back with getField(2, "object").
            L.newTable();
            L.pushJavaObject(m);
            L.setField(-2,"object");
            return 1;
         } catch(Exception e) {
            Log.i("info", "Problem with "+path);
            // The extractor is released here, but decoders started before the failure are left as
            // they are.
            if(m.mExtractor!=null) m.mExtractor.release();
            return 0;
         }
         } catch(Exception e){
         Log.i("info", "Problem with "+path);
         return 0;
         }
        }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie.openMovie: "+e); L.pop(1); return;}
    L.setField(-2, "openMovie");

 // Copies the current movie frame from the surface texture into a texture or an image

 try{
     // nextFrame takes the movie table at index 2, a boolean at index 3 choosing texture or image
     // output, and an optional destination at index 4. It returns that destination, a newly made
     // one, or nil once no more frames come.
     L.pushJavaFunction(new JavaFunction(L) {
        public int execute() throws LuaException{

       int ans = 0;
       L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          // true: write to a texture, false: write to an image
          boolean toTexture = L.toBoolean(3);

          Image.IImage image = null;

        // An image destination is only read for image output; for texture output, index 4 is
        // handled later as a texture table.
        if(L.toBoolean(4) && !toTexture) { // existing destination image
              L.getField(4, "object");
              image = (Image.IImage)L.toJavaObject(-1);
              L.pop(1);
           }

          try {
          if(m.mOpen && m.mOptVideo) {
             // getFrame blocks until one more frame is in the SurfaceTexture; a negative result
             // means the stream ended or the thread was interrupted.
             int n = m.getFrame();
             if(n<0) L.pushNil();
             else if(toTexture){
                if(L.toBoolean(4)) {
                    // The caller's texture table is pushed back as the result.
                    L.pushValue(4);
                } else {  // create a new Texture as a destination
                          // Calls render.createTextureMap(width, height); after the call the stack
                          // holds the render table and the new texture, and remove(-2) drops the
                          // render table so the texture is on top.
                          L.getGlobal("render"); L.getField(-1,"createTextureMap");
                    L.pushNumber(m.mWidth); L.pushNumber(m.mHeight);
                            if(L.pcall(2,1,0) != 0) {
                               Log.i("info", "createTextureMap failed "+L.toString(-1));
                            }
                            L.remove(-2);
                        }
                // read the GL number of the destination texture
                L.getField(-1,"glnumber"); L.pushValue(-2); // arg
                            // The texture table's glnumber function is called with the table
                            // itself as its argument, and its result is the GL texture name.
                            if(L.pcall(1,1,0)!=0) {Log.i("info", "call to glnumber failed "+L.toString(-1)); L.pop(1);}
                            // Popping the number leaves the texture table on top, which becomes
                            // the single returned value.
                            int textureNumber = L.toInteger(-1); L.pop(1); // number
                            // A null bitmap draws straight into the caller's texture with program
                            // 0, the one that swaps red and blue.
                            m.mStManager.copyTexture(textureNumber,null);
                          }
                          else{
                             boolean needNew = false;
                             if (image==null) needNew=true;
                             else{
                              // A destination image of a different size gets no pixels, and the
                              // call returns no values.
                              if(image!= null && (image.width != m.mWidth || image.height != m.mHeight) ) {
                                    return 0;
                               }
                               else {
                                   L.pushValue(4 ); // the existing image is returned
                             }
                            }
                         if (needNew) {
                             // A new ARGB_8888 bitmap matches the video size, so the readback in
                             // copyTexture fills it exactly.
                             image = new Image.IImage();
                             image.bitmap = Bitmap.createBitmap(m.mWidth, m.mHeight, Bitmap.Config.ARGB_8888);
                             image.width = image.bitmap.getWidth();
                             image.height = image.bitmap.getHeight();
                             L.newTable();
                                 L.pushJavaObject(image); L.setField(-2, "object");
                                 }

                             // Draws the frame into the internal texture, reads it back and copies
                             // the bytes into the bitmap.
                             m.mStManager.copyTexture(0,image.bitmap);
                          }
             ans = 1;
                }
       else if(!m.mOpen)
             Log.i("info", "nextFrame: not open");
       else
             Log.i("info", "nextFrame: video not selected");
          } catch(Exception e) {
             // Any exception during decoding or copying is logged, and the function then returns
             // no values.
             Log.i("info", "nextFrame(): "+e);
          }
        return ans;
      }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:nextFrame: "+e); L.pop(1); return;}
    L.setField(-2, "nextFrame");

try{
          // seekFrame takes a frame number at index 3 and returns 0 when the next nextFrame will
          // deliver that frame, or 1 when the number is out of range or decoding ended first.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          int frameNumber = L.LcheckInteger(3);
          try {
         if(m.mOpen && m.mOptVideo) {
            // If the requested frame is already the next one to come out, nothing needs to move.
            if(frameNumber!=m.mNextOutputFrame) {
               // A negative number, or one at or beyond the total once the whole stream has been
               // indexed, cannot be reached.
               if(frameNumber<0 || (m.mFrameCountDone && frameNumber>=m.mFrameCount)) {
            L.pushNumber(1.);
            return 1;
         }
         // Clamps to the frames indexed so far: a frame not yet indexed starts from the last known
         // frame, and with an empty index from frame 0.
         int nearestFrame;
         if(frameNumber<m.mFrameCount)
            nearestFrame = frameNumber;
         else if(m.mFrameCount>0)
            nearestFrame = m.mFrameCount-1;
         else
            nearestFrame = 0;
         // Seeks to the key frame at or before the target, e.g. with key frames at 0 and 30, frame
         // 45 seeks to 30.
         m.seekToFrame(m.mPrevKey[nearestFrame]);
         // Decodes and discards frames until the target is next; in the example this is 15 calls,
         // and getFrame extends the index if it passes frames not seen before.
         while(m.mNextOutputFrame<frameNumber) {
            int n = m.getFrame();
            if(n<0) {
               L.pushNumber(1.);
               return 1;
            }
         }
            }
            L.pushNumber(0.);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "seekFrame: not open");
            else
               Log.i("info", "seekFrame: video not selected");
            L.pushNumber(1.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "seekFrame(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:seekFrame: "+e); L.pop(1); return;}
    L.setField(-2, "seekFrame");

    try{
          // rewindMovie returns 0 on success and 1 when the movie is not open or has no video; it
          // only seeks when at least one frame has come out, and frame 0 is always its own key
          // frame.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         if(m.mOpen && m.mOptVideo) {
            if(m.mNextOutputFrame>0) {
               m.seekToFrame(0);
            }
            L.pushNumber(0.);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "rewindMovie: not open");
            else
               Log.i("info", "rewindMovie: video not selected");
            L.pushNumber(1.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "rewindMovie(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:rewindMovie: "+e); L.pop(1); return;}
    L.setField(-2, "rewindMovie");

    try{
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         // Only rotations of 0, 90, 180 and 270 map to 0 to 3; a null or other value gives 0.
         if(m.mOpen && m.mOptVideo) {
            L.pushNumber(0.);

            // only the last pushed value is returned: 0..3 for 0, 90, 180, 270 degrees
            if ("0".equals(m.angle)) L.pushNumber(0.);
             else if ("90".equals(m.angle)) L.pushNumber(1.);
              else if ("180".equals(m.angle)) L.pushNumber(2.);
              else if ("270".equals(m.angle)) L.pushNumber(3.);
              else L.pushNumber(0.);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "getOrientation: not open");
            else
               Log.i("info", "getOrientation: video not selected");
            L.pushNumber(1.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "getOrientation(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:getOrientation: "+e); L.pop(1); return;}
    L.setField(-2, "getOrientation");

    try{
          // nextAudioBuffer returns one decoded chunk as a Lua string of raw bytes, or nil at the
          // end of the audio or when no audio decoder exists.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         if(m.mOpen && m.mOptAudio && m.mAudioDecoder!=null) {
            byte[] chunk = m.getAudioChunk();
            if(chunk==null) L.pushNil();
            else L.pushString(chunk);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "nextAudioBuffer: not open");
            else if(!m.mOptAudio)
               Log.i("info", "nextAudioBuffer: audio not selected");
            else
               Log.i("info", "nextAudioBuffer: no audio track");
            L.pushNil();
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "nextAudioBuffer(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:nextAudioBuffer: "+e); L.pop(1); return;}
    L.setField(-2, "nextAudioBuffer");

    try{
          // closeMovie returns 0 after releasing everything, or 1 if the movie was not open; with
          // mOpen false, later calls on this table only log that it is not open.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         if(!m.mOpen) {
            Log.i("info", "closeMovie: not open");
            L.pushNumber(1.);
         }
         else {
              if(m.mVideoDecoder!=null) {
               // A started codec is stopped before it is released.
               m.mVideoDecoder.stop();
               m.mVideoDecoder.release();
               m.mVideoDecoder = null;
            }
            if(m.mExtractor!=null) {
               m.mExtractor.release();
               m.mExtractor = null;
            }
            if(m.mAudioDecoder!=null) {
               m.mAudioDecoder.stop();
               m.mAudioDecoder.release();
               m.mAudioDecoder = null;
               // The audio extractor is created together with the audio decoder, so it is released
               // in the same branch.
               m.mAudioExtractor.release();
               m.mAudioExtractor = null;
            }
            // Deletes GL objects as well as the Surface, so closeMovie also needs the GL context
            // current.
            m.mStManager.release();
            m.mOpen = false;
            L.pushNumber(0.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "closeMovie(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:closeMovie: "+e); L.pop(1); return;}
    L.setField(-2, "closeMovie");

    try{
          // frameCount estimates frames from duration and frame rate instead of counting decoded
          // frames, and returns -1 without an open video.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         if(m.mOpen && m.mOptVideo) {
            // Duration is in microseconds, e.g. 10000000 at 30 fps gives 300 frames; the cast
            // truncates any fraction.
            int nFrames = (int)(m.mDuration*m.mFrameRate/1e6);
            L.pushNumber(nFrames);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "frameCount: not open");
            else
               Log.i("info", "frameCount: video not selected");
            L.pushNumber(-1.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "frameCount(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:frameCount: "+e); L.pop(1); return;}
    L.setField(-2, "frameCount");

    try{
          // frameRate returns the frame rate read at open, or -1 without an open video.
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          try {
         if(m.mOpen && m.mOptVideo) {
            L.pushNumber(m.mFrameRate);
         }
         else {
            if(!m.mOpen)
               Log.i("info", "frameRate: not open");
            else
               Log.i("info", "frameRate: video not selected");
            L.pushNumber(-1.);
         }
         return 1;
          } catch(Exception e) {
         Log.i("info", "frameRate(): "+e);
         return 0;
          }
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function movie:frameRate: "+e); L.pop(1); return;}
    L.setField(-2, "frameRate");

    try{
          L.pushJavaFunction(new JavaFunction(L) {
       public int execute() throws LuaException{
          L.getField(2, "object");
          IMovie m = (IMovie)L.toJavaObject(-1);
          L.pop(1);
          // Returns the sample rate first, then the channel count; -1 and -1 without audio.
          if(m.mOpen && m.mOptAudio && m.mAudioDecoder!=null) {
             L.pushNumber(m.mAudioDesc[1]);
             L.pushNumber(m.mAudioDesc[0]);
          }
          else {
             if(!m.mOpen)
                Log.i("info", "getaudiorate: not open");
             else
                Log.i("info", "getaudiorate: audio not selected");
             L.pushNumber(-1.);
             L.pushNumber(-1.);
          }
          return 2;
       }
    });} catch(Exception e) {Log.i("info", "Cannot push function getAudioRate: "+e); L.pop(1); return;}
    L.setField(-2, "getAudioRate");

    // Pops the movie table pushed at the start, leaving the stack as it was.
    L.pop(1);
  }

   /**
    * Holds the extractors, decoders, decoding position, key-frame index and GL copy helper of one
    * opened movie.
    */
   public class IMovie
   {
      /**
       * Feeds one compressed sample per pass and polls the decoder for output, looping until a
       * frame has been rendered into the SurfaceTexture. It returns that frame's number, or -1
       * after the end of the stream. It also records presentation times and key frames for samples
       * not indexed before.
       */
      int getFrame() {
         if(mVideoOutputEOS)
            return -1;
         int ans=-1;
      do {
            if(!mVideoInputEOS) {
         // A timeout of -1 waits until an input buffer is free.
         int index = mVideoDecoder.dequeueInputBuffer(-1);
               if(index>=0) {
                  ByteBuffer buf = mVideoInBuffers[index];
                  int size = mExtractor.readSampleData(buf, 0);
                  // A negative size means the extractor has no more samples, so an empty
                  // end-of-stream buffer is queued, and the index is complete from then on.
                  if(size<0) {
                     mVideoDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                     mVideoInputEOS = true;
                     mFrameCountDone = true;
                  }
                  else {
                     long pres = mExtractor.getSampleTime();
                     mVideoDecoder.queueInputBuffer(index, 0, size, pres, 0);
                     // Only samples past the indexed range are recorded; after a seek back,
                     // mNextInputFrame is below mFrameCount, so nothing is recorded twice.
                     if(!mFrameCountDone && mNextInputFrame>=mFrameCount) {
                        // Growth trace: when frame 300 arrives with 300 slots, both arrays become
                        // 600 long and the first 300 entries are copied over.
                        if(mFrameCount>=mAllocCount) {
                           mAllocCount += 300;
                           long[] old = mPresTimes;
                           mPresTimes = new long[mAllocCount];
                           System.arraycopy(old, 0, mPresTimes, 0, mFrameCount);
                           int[] old2 = mPrevKey;
                           mPrevKey = new int[mAllocCount];
                           System.arraycopy(old2, 0, mPrevKey, 0, mFrameCount);
                        }
                        mPresTimes[mFrameCount] = pres;
                        // remember the nearest key frame at or before each frame
                        mPrevKey[mFrameCount] = (mFrameCount==0 || (mExtractor.getSampleFlags()&MediaExtractor.SAMPLE_FLAG_SYNC)!=0) ? mFrameCount : mPrevKey[mFrameCount-1];
                        ++mFrameCount;
                     }
                     ++mNextInputFrame;
                     // Advancing after queueing moves the extractor to the sample the next pass
                     // will read.
                     mExtractor.advance();
                  }
               }
            }
            // video output
            int index = mVideoDecoder.dequeueOutputBuffer(mVideoBufferInfo, 0);
            // Output is polled with a zero timeout, so a pass without output loops back to feed
            // more input.
            if(index==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               // output goes to the surface, no buffers to refresh
            }
            else if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat format = mVideoDecoder.getOutputFormat();
               // The reported color format is kept, and stride and slice height are taken from the
               // new format's width and height when present.
               discoveredFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
               try{
                  mSliceHeight = format.getInteger("height");
                  mStride = format.getInteger("width");
               } catch (Exception e) {
                  Log.i("info", "could not get stride and slice height on INFO_OUTPUT_FORMAT_CHANGED");
               }
            }
            else if(index==MediaCodec.INFO_TRY_AGAIN_LATER) {
               // nothing ready yet
            }
            else if(index<0) {
               Log.i("info", "Major decode fail!!!!!");
            }
            else {
         // An empty output buffer, such as a bare end-of-stream marker, is released without
         // rendering and counts as no frame.
         boolean doRender = (mVideoBufferInfo.size != 0);
               mVideoDecoder.releaseOutputBuffer(index, doRender);
               if(doRender){
                  // Rendering is asynchronous, so this waits for the SurfaceTexture callback and
                  // latches the frame before the frame counter moves on.
                  mStManager.awaitNewImage();
                  ans = mNextOutputFrame++;}
               // After the last buffer, later calls return -1 at once until a seek clears the
               // flag.
               if((mVideoBufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0) {
                  mVideoOutputEOS = true;
                  return ans;
               }
            }
            // Thread.interrupted also clears the interrupt flag; the frame number so far, possibly
            // -1, is returned.
            if(Thread.interrupted()) {
               Log.i("info", "getFrame: thread interrupted");
               return ans;
            }
         } while(ans<0);
      return ans;
    }
      /**
       * Moves both extractors to the stored presentation time of a frame. Callers pass a key-frame
       * index, so the sync sample found is that frame and the counters can be set to it.
       */
      void seekToFrame(int frameNumber) {
         mExtractor.seekTo(mPresTimes[frameNumber], MediaExtractor.SEEK_TO_CLOSEST_SYNC);
         // Flushing drops samples and frames still inside the decoder from the old position.
         mVideoDecoder.flush();
         mVideoInputEOS = false;
         mVideoOutputEOS = false;
         // Audio is repositioned to the same time so both streams continue from the seek point.
         if(mAudioDecoder!=null) {
            mAudioExtractor.seekTo(mPresTimes[frameNumber], MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            mAudioDecoder.flush();
            mAudioInputEOS = false;
            mAudioOutputEOS = false;
         }
         mNextInputFrame = frameNumber;
         mNextOutputFrame = frameNumber;
      }
      int finishFrameCount() {
         if(!mFrameCountDone) {
            int fnum = mNextOutputFrame;
            if(mFrameCount>0) {
               int f = mPrevKey[mFrameCount-1];
               if(f>mNextInputFrame)
                  seekToFrame(f);
            }
            while(getFrame()>=0);
            if(mAllocCount != mFrameCount) {
               long[] old = mPresTimes;
               mPresTimes = new long[mFrameCount];
               System.arraycopy(old, 0, mPresTimes, 0, mFrameCount);
               int[] old2 = mPrevKey;
               mPrevKey = new int[mFrameCount];
               System.arraycopy(old2, 0, mPrevKey, 0, mFrameCount);
            }
            mFrameRate = 1e6*mFrameCount/mDuration;
            if(fnum<mFrameCount) {
               seekToFrame(mPrevKey[fnum]);
               while(mNextOutputFrame<fnum) {
                  int g = getFrame();
                  if(g<0)
                     return 1;
               }
            }
         }
         return 0;
      }
      void releaseBuffer(int handle) {
         mVideoDecoder.releaseOutputBuffer(handle, false);
      }
      /**
       * Returns the next decoded audio chunk, looping over input and output like getFrame; it
       * gives null once the output has ended, and the final chunk may be empty.
       */
      byte[] getAudioChunk() {
      if(mAudioOutputEOS)
            return null;
         byte[] chunk=null;
         do {
            if(!mAudioInputEOS) {
               int index = mAudioDecoder.dequeueInputBuffer(-1);
               if(index>=0) {
                  ByteBuffer buf = mAudioInBuffers[index];
                  int size = mAudioExtractor.readSampleData(buf, 0);
                  if(size<0) {
                     Log.i("info", "getAudioChunk: queueInputBuffer: BUFFER_FLAG_END_OF_STREAM");
                     mAudioDecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                     mAudioInputEOS = true;
                  }
                  else {
                     long pres = mAudioExtractor.getSampleTime();
                     mAudioDecoder.queueInputBuffer(index, 0, size, pres, 0);
                     mAudioExtractor.advance();
                  }
               }
            }
            // audio output
            int index = mAudioDecoder.dequeueOutputBuffer(mAudioBufferInfo, 0);
            if(index==MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
               // Without a Surface the output buffers are read directly, so a changed set must be
               // fetched again before indexing it.
               mAudioOutBuffers = mAudioDecoder.getOutputBuffers();
            }
            else if(index==MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat format = mAudioDecoder.getOutputFormat();
               // Keeps the channel count and sample rate reported by getAudioRate in step with
               // what the decoder actually outputs.
               mAudioDesc[0] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
               mAudioDesc[1] = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }
            else if(index==MediaCodec.INFO_TRY_AGAIN_LATER) {
               // nothing ready yet
            }
            else {
               ByteBuffer buf = mAudioOutBuffers[index];
               // Copies mAudioBufferInfo.size bytes from the buffer's start into a new array owned
               // by the caller, before the buffer goes back to the decoder.
               chunk = new byte[mAudioBufferInfo.size];
        ((Buffer)buf).rewind();
               buf.get(chunk);
        ((Buffer)buf).clear();
               mAudioDecoder.releaseOutputBuffer(index, false);
               // The end-of-stream chunk is still returned; the next call returns null.
               if((mAudioBufferInfo.flags&MediaCodec.BUFFER_FLAG_END_OF_STREAM)!=0) {
                  mAudioOutputEOS = true;
                  return chunk;
               }
            }
            if(Thread.interrupted()) {
               Log.i("info", "getAudioChunk: thread interrupted");
               return chunk;
            }
         } while(chunk==null);
         return chunk;
      }

      boolean mOpen; // Movie is open
      MediaExtractor mExtractor;
      MediaCodec mVideoDecoder;

      int mWidth;
      int mHeight;
      /**
       * Row length and row count reported by the decoder; they start as width and height.
       */
      int mSliceHeight;
      int mStride;
      boolean mOptVideo;
      boolean mOptAudio;
      double mFrameRate;
      boolean mVideoInputEOS;
      boolean mVideoOutputEOS;
      ByteBuffer[] mVideoInBuffers;
      MediaCodec.BufferInfo mVideoBufferInfo;
      /**
       * Set once the extractor ran out of samples, after which mFrameCount is the total number of
       * frames in the stream.
       */
      boolean mFrameCountDone;
      int mFrameCount;
      /**
       * Container duration in microseconds.
       */
      long mDuration;
      /**
       * Number of the next sample to feed; compared with mFrameCount to decide whether that sample
       * still needs indexing.
       */
      int mNextInputFrame;
      /**
       * Number of the next frame getFrame will output, which also serves as the current position
       * for seekFrame and rewindMovie.
       */
      int mNextOutputFrame;
      /**
       * Capacity of mPresTimes and mPrevKey.
       */
      int mAllocCount;
      /**
       * Presentation time in microseconds of each indexed frame, used as the seek target.
       */
      long[] mPresTimes;
      /**
       * For each indexed frame, the index of the nearest key frame at or before it.
       */
      int[] mPrevKey;

    private final static String mimeH264 = "video/avc";
      int mFrameSize;
      int mEnd;// size of byte color buffer;
      byte[] mBulk;// byte color buffer;
      int[] mConv;// converted as int buffer number;
      IntBuffer mIntBuffer;// mConv wrapped in an IntBuffer
      ByteBuffer[] mBufferRef;// temp storage for byte color buffer;
      int[] mIndexRef;// int temp storage for ref to decoder buffer index
      int discoveredFormat;// color format reported by the decoder

      int mTextureID; // for the surface
      int mUserTextureID;// texture that frames are copied into for bitmaps
      /**
       * Rotation metadata as read at open, kept as a string such as "90".
       */
      String angle = "0";

      MediaCodec mAudioDecoder;
      MediaExtractor mAudioExtractor;
      ByteBuffer[] mAudioInBuffers;
      ByteBuffer[] mAudioOutBuffers;
      MediaCodec.BufferInfo mAudioBufferInfo;
      boolean mAudioInputEOS;
      boolean mAudioOutputEOS;
      int[] mAudioDesc;
      /**
       * Owns the external texture, SurfaceTexture and Surface the decoder renders into, plus the
       * GL objects used to copy frames out.
       */
      SurfaceTextureManager mStManager;

      /**
       * Creating the manager generates a GL texture, so an IMovie has to be built on a thread with
       * a current GL context.
       */
      IMovie() {
        mStManager = new SurfaceTextureManager();
         mVideoDecoder = null;
         mAudioDecoder = null;
         mExtractor = null;
         mOpen = false;
      }
      /**
       * Bridges decoder output to GL: the decoder renders into mSurface, onFrameAvailable signals
       * the decoding thread, and awaitNewImage latches the frame into the external texture.
       * copyTexture then draws that texture into a target texture or bitmap.
       */
      class SurfaceTextureManager implements SurfaceTexture.OnFrameAvailableListener {

        private SurfaceTexture mSurfaceTexture;

         /**
          * Set by setupTextureCopy; they fix the viewport and the readback size in copyTexture.
          */
         int mHeight;
        int mWidth;

        private FloatBuffer mTriangleVertices;

        private static final int FLOAT_SIZE_BYTES = 4;
        /**
         * Each vertex is four floats, x, y, u and v, so 16 bytes apart.
         */
        private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 4 * FLOAT_SIZE_BYTES;
        private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
        /**
         * Counted in floats: the texture coordinates start two floats into each vertex.
         */
        private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 2;

        /**
         * Index 0 is the program that swaps red and blue for texture output; index 1 keeps the
         * channel order for bitmap output.
         */
        int[] program;
        int[] frameBuffer;
        private int[] maPositionHandle;
        private int[] maTextureHandle;
        private int[] mTextureLocation;
        private ShortBuffer indicesBuffer;
        /**
         * Zero-filled direct buffer, four bytes per pixel, passed as the initial contents of the
         * internal texture.
         */
        IntBuffer  renderTextureBuffer;

        // Used by awaitNewImage
        private Object mFrameSyncObject = new Object();
        /**
         * Guarded by mFrameSyncObject; true between a frame callback and the awaitNewImage that
         * consumes it.
         */
        private boolean mFrameAvailable;
        /**
         * Readback target for glReadPixels, four bytes per pixel.
         */
        private ByteBuffer mPixelBuf;


        /**
         * Creates the external texture and the SurfaceTexture and Surface on top of it.
         */
        public SurfaceTextureManager() {
            // The external texture has to exist before the SurfaceTexture is built on it.
            createPreviewTexture();
            mSurfaceTexture = new SurfaceTexture(mTextureID);
            mSurface = new Surface(mSurfaceTexture);
            // The listener may be called on another thread, which is why frame arrival is handed
            // over through mFrameSyncObject.
            mSurfaceTexture.setOnFrameAvailableListener(this);
        }
        private Surface mSurface;


        /**
         * Releases the Surface and SurfaceTexture, and deletes the textures, programs and
         * framebuffers made for them.
         */
        public void release() {
            mSurface.release();
            mSurfaceTexture.release();
            mSurfaceTexture = null;
            // Deletes the external texture and the internal copy texture in one call.
            GLES30.glDeleteTextures(2, new int[] {mTextureID, mUserTextureID}, 0);
            if (program != null) {
                GLES30.glDeleteProgram(program[0]);
                GLES30.glDeleteProgram(program[1]);
                GLES30.glDeleteFramebuffers(frameBuffer.length, frameBuffer, 0);
            }
        }


        /**
         * Returns the SurfaceTexture.
         */
        public SurfaceTexture getSurfaceTexture() {
            return mSurfaceTexture;
        }

        /**
         * Returns the Surface the decoder renders into.
         */
                public Surface getSurface() {
            return mSurface;
        }


        /**
         * Blocks until a new frame is available, then latches it into the texture.
         */
        public void awaitNewImage() {
            // Waits at most 2.5 seconds per wait and throws if no frame has arrived by then.
            synchronized (mFrameSyncObject) {
                while (!mFrameAvailable) {
                    try {
                        // Wait for onFrameAvailable() to signal us.  Use a timeout to avoid
                        // stalling if it doesn't arrive.
                        mFrameSyncObject.wait(2500);
                        if (!mFrameAvailable) {
                            // TODO: if "spurious wakeup", continue while loop
                            throw new RuntimeException("video frame wait timed out");
                        }
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
                // Cleared under the lock so the next wait needs a new callback.
                mFrameAvailable = false;
            }

            // Latches the newest decoded frame into the external texture; this has to run on the
            // thread that owns the GL context.
            mSurfaceTexture.updateTexImage();
        }


        /**
         * Creates the external OES texture the video is decoded into.
         */
        public void createPreviewTexture() {

            int[] textures = new int[1];
            try{
            checkGlError("createPreviewTexture");
            } catch (Exception e){
                // earlier GL errors are ignored
            }


            GLES30.glGenTextures(1, textures, 0);
            checkGlError("createPreviewTexture glGenTextures");
            mTextureID = textures[0];
        GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

        checkGlError("glBindTexture mTextureID");
        // External OES textures allow only clamp-to-edge wrapping, which is set below.
        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

        GLES30.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        checkGlError("glTexParameter");
        }


        @Override
        public void onFrameAvailable(SurfaceTexture st) {
            synchronized (mFrameSyncObject) {
                // A second callback before awaitNewImage consumed the first means a frame would be
                // lost, so this throws.
                if (mFrameAvailable) {
                    throw new RuntimeException("mFrameAvailable already set, frame could be dropped");
                }
                mFrameAvailable = true;
                mFrameSyncObject.notifyAll();
            }
        }



        public void setupTextureCopy(int width, int height) {
            // Reading the error once discards an error left over from earlier GL calls.
            GLES30.glGetError();

            // The vertex shader passes positions through and flips the v coordinate.
            String vertexShader =
                    "attribute vec4 a_position;                         \n"+
                            "attribute vec2 a_texCoord;                         \n"+
                            "varying vec2 v_texCoord;                           \n"+
                            "void main(){                                       \n"+
                            "   gl_Position = a_position;                       \n"+
                            "   v_texCoord = vec2(a_texCoord[0], 1.0 - a_texCoord[1]);    \n"+
                            "}                                                  \n";


                // swaps red and blue, used when copying into a texture
                String bgraFragmentShader =
                         "#ifdef GL_ES                                       \n"+
                             "#extension GL_OES_EGL_image_external : require\n"+
                             "precision highp float;                             \n"+
                        "#endif                                             \n"+
                        "varying vec2 v_texCoord;                           \n"+
                        "uniform samplerExternalOES sTexture;\t\t\t\t\n"+
                            "void main (void){                                  \n"+
                                        "   vec4 color = texture2D(sTexture, v_texCoord);  \n"+
                            "   gl_FragColor = color.bgra;           \t\t   \n"+
                            "}                                                  \n";

                // keeps the channel order, used when copying into a bitmap
                String rgbaFragmentShader =
                         "#ifdef GL_ES                                       \n"+
                             "#extension GL_OES_EGL_image_external : require\n"+
                             "precision highp float;                             \n"+
                        "#endif                                             \n"+
                        "varying vec2 v_texCoord;                           \n"+
                        "uniform samplerExternalOES sTexture;\t\t\t\t\n"+
                            "void main (void){                                  \n"+
                                        "   vec4 color = texture2D(sTexture, v_texCoord);  \n"+
                            "   gl_FragColor = color.rgba;           \t\t   \n"+
                            "}                                                  \n";

                // One slot per program, so the handles for program 0 and program 1 sit at the same
                // index.
                program = new int[2];
                maPositionHandle = new int[2];
                maTextureHandle  = new int[2];
                mTextureLocation = new int[2];
                frameBuffer = new int[2];

            int[] temp = new int[1];
            // frameBuffer[0] is the framebuffer copyTexture draws through.
            GLES30.glGenFramebuffers(  1, frameBuffer,0);

            GLES30.glGenTextures(1, temp,0);
                GLES30.glBindTexture(GLES30.GL_TEXTURE_2D,temp[0]);
                mUserTextureID = temp[0];
            // One int per pixel, e.g. 1920x1080 gives 2073600 ints and an 8294400-byte direct
            // buffer.
            int[] intBuffer = new int[width*height];
            renderTextureBuffer =  ByteBuffer.allocateDirect(intBuffer.length *4).order(ByteOrder.nativeOrder()).asIntBuffer();
                // Gives the internal texture RGBA storage of the video size, so it can serve as a
                // color attachment.
                GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, width, height,0, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE,renderTextureBuffer);


            program[0] = createProgram(vertexShader, bgraFragmentShader);

                mTextureLocation[0] = GLES30.glGetUniformLocation(program[0], "stexture");

                maPositionHandle[0] = GLES30.glGetAttribLocation(program[0], "a_position");
                checkLocation(maPositionHandle[0], "a_position");
                maTextureHandle[0] = GLES30.glGetAttribLocation(program[0], "a_texCoord");
                checkLocation(maTextureHandle[0], "a_texCoord");

            program[1] = createProgram(vertexShader, rgbaFragmentShader);

                 mTextureLocation[1] = GLES30.glGetUniformLocation(program[1], "stexture");

                maPositionHandle[1] = GLES30.glGetAttribLocation(program[1], "a_position");
                checkLocation(maPositionHandle[1], "a_position");
                maTextureHandle[1] = GLES30.glGetAttribLocation(program[1], "a_texCoord");
                checkLocation(maTextureHandle[1], "a_texCoord");


            // two triangles covering the quad
            short[] indices = new short[]
                {0, 1, 2, 0, 2, 3};

                // Six shorts of two bytes each, in native order as GL reads them.
                ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
                ibb.order(ByteOrder.nativeOrder());
                indicesBuffer = ibb.asShortBuffer();
                indicesBuffer.put(indices);
                indicesBuffer.position(0);

                GLES30.glGenFramebuffers(  1, frameBuffer,1);


                // Attaching the internal texture here checks once at setup that it forms a
                // complete framebuffer; a failure is only logged.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0]);
                GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, mUserTextureID, 0);
                int status = GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER);




                if (status != GLES20.GL_FRAMEBUFFER_COMPLETE   )
                {
                     Log.i("info", "frame buffer not complete!!!!!" );
                    }
                // Unbinds so drawing after setup goes to the default framebuffer again.
                GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);

            // The u coordinate runs from 0 to this value across the quad, so 1.0 samples the full
            // frame width.
            float strideRatio=1.0f;
            // x, y, u, v per vertex
            final float[] triangleVerticesDataFull = {
                - 1.0f,  1.0f,   0.0f,  0.0f,
                - 1.0f,  - 1.0f,   0.0f,  1.0f,
                1.0f,  - 1.0f,   strideRatio,  1.0f,
                1.0f,  1.0f,   strideRatio,  0.0f };

                // Sixteen floats, 64 bytes, holding the four vertices of the full-screen quad.
                mTriangleVertices = ByteBuffer.allocateDirect(
                            triangleVerticesDataFull.length * FLOAT_SIZE_BYTES).order(
                            ByteOrder.nativeOrder()).asFloatBuffer();
                mTriangleVertices.put(triangleVerticesDataFull).position(0);

                mWidth = width;
                mHeight = height;
            // Little-endian byte order matches the RGBA bytes glReadPixels writes.
            mPixelBuf = ByteBuffer.allocateDirect(width * height * 4);
            mPixelBuf.order(ByteOrder.LITTLE_ENDIAN);

            }
            /**
             * Draws the current SurfaceTexture frame into the given texture, or into the
             * internal texture and then into the bitmap when one is given.
             */
            public void copyTexture(int textureNumber, Bitmap b) {
        // With a bitmap the target becomes the internal texture and program 1; otherwise the given
        // texture is drawn with program 0.
        int prog = 0;
        if (b!=null) {
            textureNumber = mUserTextureID;
            prog=1;
        }
              GLES30.glGetError();//ignore any previous errors
              GLES30.glActiveTexture(GLES20.GL_TEXTURE0);
               GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mTextureID);

                 checkGlError("before use program");

              // The target texture is attached to frameBuffer[0] just below, so that draw calls
              // render into it.
              GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, frameBuffer[0]);


                 checkGlError("before use program B");

              // Replaces whatever texture was attached before; each call attaches its own target.
              GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0, GLES30.GL_TEXTURE_2D, textureNumber, 0);

                 checkGlError("before use program C");

           // The viewport covers mWidth by mHeight pixels of the target, so the target must be at
           // least the video size.
           GLES30.glViewport(0, 0, mWidth, mHeight);

            GLES30.glUseProgram(program[prog]);

            checkGlError("after use program");

            GLES20.glUniform1i(mTextureLocation[0], 0);

            // The same vertex buffer feeds both attributes, read from different offsets with the
            // same 16-byte stride.
            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
           GLES20.glVertexAttribPointer(maPositionHandle[prog], 2, GLES30.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            checkGlError("glVertexAttribPointer maPosition");

           GLES20.glEnableVertexAttribArray(maPositionHandle[prog]);

            checkGlError("glEnableVertexAttribArray maPositionHandle");

            // texture coordinates start after the two position floats
            mTriangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
            GLES20.glVertexAttribPointer(maTextureHandle[prog], 2, GLES30.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, mTriangleVertices);
            checkGlError("glVertexAttribPointer maTextureHandle");

            GLES20.glEnableVertexAttribArray(maTextureHandle[prog]);

            checkGlError("glEnableVertexAttribArray maTextureHandle");

            indicesBuffer.position(0);

            // Six indices draw the two triangles that cover the whole viewport.
            GLES20.glDrawElements(  GLES20.GL_TRIANGLES, 3*2, GLES20.GL_UNSIGNED_SHORT,indicesBuffer);
             checkGlError("glDrawElements");

              GLES30.glUseProgram(0);

                    if(b!= null) {
                      // Reads back while frameBuffer[0] still holds the internal texture, then
                      // copies the bytes into the bitmap unchanged.
                      mPixelBuf.rewind();
                        GLES30.glReadPixels(0, 0, mWidth, mHeight, GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, mPixelBuf);

                      mPixelBuf.rewind();
                      b.copyPixelsFromBuffer(mPixelBuf);
                    }
                    // Restores the default framebuffer so later drawing is not sent into the copy
                    // target.
                    GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER,  0);
            }

          /**
           * Throws on the first pending GL error, naming the operation in the message.
           */
          public void checkGlError(String op) {
              int error;
              while ((error = GLES30.glGetError()) != GLES20.GL_NO_ERROR) {
                  Log.e("info", op + ": glError " + error);
                  throw new RuntimeException(op + ": glError " + error);
              }
          }



          /**
           * A negative location means the linked program has no such attribute.
           */
          public void checkLocation(int location, String label) {
              if (location < 0) {
                  throw new RuntimeException("Unable to locate '" + label + "' in program");
              }
          }


              /**
               * Compiles one shader and returns its name, or 0 after logging the compile log and
               * deleting the shader.
               */
              private int loadShader(int shaderType, String source) {
              int shader = GLES30.glCreateShader(shaderType);
              checkGlError("glCreateShader type=" + shaderType);
              GLES30.glShaderSource(shader, source);
              GLES30.glCompileShader(shader);
              int[] compiled = new int[1];
              GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, compiled, 0);
              if (compiled[0] == 0) {
                  Log.e("info", "Could not compile shader " + shaderType + ":");
                  Log.e("info", " " + GLES30.glGetShaderInfoLog(shader));
                  GLES30.glDeleteShader(shader);
                  shader = 0;
              }
              return shader;
          }

              /**
               * Links a vertex and a fragment shader into a program and returns it, or 0 when
               * either shader fails to compile or the link fails.
               */
              private int createProgram(String vertexSource, String fragmentSource) {
              int vertexShader = loadShader(GLES30.GL_VERTEX_SHADER, vertexSource);
              if (vertexShader == 0) {
                  return 0;
              }
              int pixelShader = loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentSource);
              if (pixelShader == 0) {
                  GLES30.glDeleteShader(vertexShader);
                  return 0;
              }

              int program = GLES30.glCreateProgram();
              if (program == 0) {
                  Log.e("info", "Could not create program");
              }
              GLES30.glAttachShader(program, vertexShader);
              checkGlError("glAttachShader");
              GLES30.glAttachShader(program, pixelShader);
              checkGlError("glAttachShader");
              GLES30.glLinkProgram(program);
              // the shaders go once the program that holds them is deleted
              GLES30.glDeleteShader(vertexShader);
              GLES30.glDeleteShader(pixelShader);
              int[] linkStatus = new int[1];
              GLES30.glGetProgramiv(program, GLES30.GL_LINK_STATUS, linkStatus, 0);
              if (linkStatus[0] != GLES30.GL_TRUE) {
                  Log.e("info", "Could not link program: ");
                  Log.e("info", GLES30.glGetProgramInfoLog(program));
                  GLES30.glDeleteProgram(program);
                  program = 0;
              }
              return program;
          }
    }
   }
}
