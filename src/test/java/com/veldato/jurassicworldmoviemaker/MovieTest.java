/*
 * Checks Lua's movie module against Robolectric's media extractor, codec list and metadata. Before
 * each test a film is registered at a path: a 16 by 8 AVC track at 10 frames a second lasting one
 * second, a stereo 44100 Hz audio track of 300 bytes of 7, and a 90 degree rotation. Video frames
 * are pulled inside withFrames, whose thread plays the surface producer, while audio is read
 * buffer by buffer until nil.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class MovieTest extends AppTestCase {
    String path;
    byte[] sound = new byte[300];

    /** Plays the media files: one with a 16 x 8 video track of 4 samples and an audio track. */
    void addFilm(String path) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 8);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        video.setLong(MediaFormat.KEY_DURATION, 1000000L);
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[2000]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sound);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
    }

    /**
     * The decoder is listed with surface colour so the video track can be decoded, and render gets
     * a createTextureMap whose map keeps the width it was given and whose glnumber answers 3.
     */
    @Before
    public void addFilm() {
        // the device's decoder
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 16, 8))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build()).build());
        path = new File(activity.getFilesDir(), "film.mp4").getPath();
        Arrays.fill(sound, (byte) 7);
        addFilm(path);
        lua("render = {createTextureMap = function(w, h) return {w = w, glnumber = function(self) return 3 end} end}");
    }

    /** Plays the device's surface producer: signals each rendered frame from another thread. */
    String withFrames(String chunk) throws Exception {
        final Movie.IMovie.SurfaceTextureManager producer = this.<Movie.IMovie>object("m").mStManager;
        final boolean[] done = {false};
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The producer keeps signalling until the Lua chunk returns; the finally then sets
                // done and joins, so no signal reaches a later test.
                while (!done[0]) {
                    try {
                        producer.onFrameAvailable(null);
                    } catch (RuntimeException taken) {
                        // the last frame is not taken yet
                    }
                    Thread.yield();
                }
            }
        });
        t.start();
        try {
            return lua(chunk);
        } finally {
            done[0] = true;
            t.join();
        }
    }

    @Test
    public void aMovieFileDecodesFrameByFrameIntoImagesAndTextures() throws Exception {
        // frameCount is 10, one second at 10 frames a second; the 90 degree rotation reads as
        // orientation 1.
        assertEquals("10 10 1", lua("m = movie.openMovie('" + path + "') "
                + "r = movie.frameCount(m) .. ' ' .. movie.frameRate(m) .. ' ' .. movie.getOrientation(m)"));
        // Passing an image back to nextFrame fills and returns that same image; with true the
        // frame comes as a texture map, whose w of 16 shows createTextureMap got the width; the
        // last pair ends in nil.
        assertEquals("16 8 true 16 nil", withFrames("local img = movie.nextFrame(m, false) "
                + "r = table.concat({image.getDimensions(img)}, ' ') .. ' ' .. tostring(movie.nextFrame(m, false, img) == img) "
                + ".. ' ' .. movie.nextFrame(m, true).w .. ' ' .. tostring(movie.nextFrame(m, true, {}) and movie.nextFrame(m, false))"));
        // Seeking to -1 returns 1, seeking to 0 returns 0, and rewinding returns 0.
        assertEquals("1 0 0", lua("r = movie.seekFrame(m, -1) .. ' ' .. movie.seekFrame(m, 0) .. ' ' .. movie.rewindMovie(m)"));
        // The first close returns 0 and the second 1; frameRate on a closed movie is -1, and a
        // missing file opens as nil.
        assertEquals("0 -1 1 nil", lua("r = movie.closeMovie(m) .. ' ' .. movie.frameRate(m) .. ' ' .. movie.closeMovie(m) "
                + ".. ' ' .. tostring((movie.openMovie('/no/such.mp4')))"));
    }

    @Test
    public void anAudioTrackDecodesToBuffersUntilNil() {
        // Mode 1 opens the audio track: all 300 bytes come back, each of them 7, before
        // nextAudioBuffer gives nil.
        assertEquals("44100 2 300 true", lua("local a = movie.openMovie('" + path + "', 1) local s, b = '' "
                + "repeat b = movie.nextAudioBuffer(a) s = s .. (b or '') until b == nil "
                + "r = table.concat({movie.getAudioRate(a)}, ' ') .. ' ' .. #s .. ' ' .. tostring(s == string.rep('\\7', 300))"));

        String silent = new File(activity.getFilesDir(), "silent.mp4").getPath();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(silent), MediaFormat.createVideoFormat("video/avc", 16, 8), new byte[10]);
        // A file with only a video track gives -1 for both values of getAudioRate.
        assertEquals("-1 -1", lua("r = table.concat({movie.getAudioRate(movie.openMovie('" + silent + "', 1))}, ' ')"));
    }

    @Test
    public void videoAndAudioTogetherEachDecodeTheirOwnTrackAndCloseReleasesThem() throws Exception {
        // Mode 3 opens the video and audio tracks together on one movie.
        lua("m = movie.openMovie('" + path + "', 3)");
        Movie.IMovie m = object("m");
        assertEquals("16 8 300 true", withFrames("local img = movie.nextFrame(m, false) local s, b = '' "
                + "repeat b = movie.nextAudioBuffer(m) s = s .. (b or '') until b == nil "
                + "r = table.concat({image.getDimensions(img)}, ' ') .. ' ' .. #s .. ' ' .. tostring(s == string.rep('\\7', 300))"));
        // The surface is taken before closing so it can be checked afterwards: close leaves it
        // invalid and drops the audio decoder.
        Surface surface = m.mStManager.getSurface();
        assertEquals("0", lua("r = movie.closeMovie(m)"));
        assertEquals(false, surface.isValid());
        assertNull(m.mAudioDecoder);
    }

    @Test
    public void aMovieAssetIsCopiedToAFileAndOpened() {
        // openMovie on an asset name copies it to ttmovie plus lastAssetCounter in the files
        // folder, so the film is registered under that name first.
        addFilm(activity.getFilesDir() + "/ttmovie" + BasicGLSurfaceview.movie.lastAssetCounter + ".mp4");
        assertEquals("10", lua("r = movie.frameRate(movie.openMovie('clip.mp4'))"));
    }
}
