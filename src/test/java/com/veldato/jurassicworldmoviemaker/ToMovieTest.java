/*
 * Encodes a red 16 x 8 canvas image into MP4 files through the Lua tomovie module and checks the
 * number each call returns.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ToMovieTest extends AppTestCase {

    /**
     * Builds Lua that makes the image and stores openMovie's result in r, with more spliced in
     * after the path; the extra parentheses keep only its first result.
     */
    String open(String name, String more) {
        String path = new File(activity.getFilesDir(), name).getPath();
        return "local c = image.createCanvas(16, 8) c:setColor(1, 0, 0, 1) c:fill() img = image.makeImage(c) "
                + "r = tostring((tomovie.openMovie('" + path + "', " + more + "))) ";
    }

    @Test
    public void framesAreEncodedIntoAnMp4File() {
        // Opening, one frame and closing each give 0, and a frame after closing gives 1.
        assertEquals("0 0 0 1", lua(open("out.mp4", "30, img") + "r = r .. ' ' .. tomovie:addFrame(img) .. ' ' "
                + ".. tomovie.closeMovie() .. ' ' .. tomovie:addFrame(img)"));
        assertEquals(true, new File(activity.getFilesDir(), "out.mp4").length() > 0);
    }

    @Test
    public void audioIsAddedWhileTheMovieNeedsIt() {
        assertEquals("0 1 0 0 0", lua(open("sound.mp4", "1000, img, '', 2") + "r = r .. ' ' .. tomovie.needAudio() "
                + ".. ' ' .. tomovie:addAudioBuffer(string.rep('\\0', 400)) .. ' ' .. tomovie.needAudio() .. ' ' .. tomovie.closeMovie()"));
    }

    @Test
    public void aBadChannelCountOpensNothing() {
        assertEquals("nil 1", lua(open("bad.mp4", "30, img, '', 3") + "r = r .. ' ' .. tomovie:addFrame(img)"));
    }
}
