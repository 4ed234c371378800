/*
 * Checks Lua's image module against real bitmaps: drawing on a canvas, turning it into an image,
 * saving and loading files, reusing canvases, loading from assets and data, and capturing the
 * screen buffer. Each check reads pixels back through bitmapOf, which stores a Lua expression in
 * the global shown and unwraps the IImage behind it.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;

public class ImageTest extends AppTestCase {

    Bitmap bitmapOf(String luaImage) {
        lua("shown = " + luaImage);
        return this.<Image.IImage>object("shown").bitmap;
    }

    @Test
    public void aDrawnCanvasBecomesAnImageThatSavesAsPngAndJpeg() {
        String png = new File(activity.getFilesDir(), "c.png").getPath();
        String jpg = new File(activity.getFilesDir(), "c.jpg").getPath();
        // The 20 by 10 canvas is filled blue, gets a red square over x and y 0 to 10, a one pixel
        // green ellipse outline without antialiasing, and text, then is saved both as PNG and as
        // JPEG.
        lua("c = image.createCanvas(20, 10) c:setColor(0, 0, 1, 1) c:fill() "
                + "c:setColor(1, 0, 0, 1) c:beginPath() c:moveToPoint(0, 0) c:lineToPoint(10, 0) "
                + "c:lineToPoint(10, 10) c:lineToPoint(0, 10) c:closePath() c:fillPath() "
                + "c:setColor(0, 1, 0, 1) c:lineWidth(1) c:setAntialias(false) c:beginPath() c:ellipse(12, 8, 6, 6) "
                + "c:addEllipticalArc(12, 8, 6, 6, 0, 90) c:strokePath() c:setFont('Helvetica-Bold', 8) "
                + "c:drawText('x', 0, 0) img = image.makeImage(c) "
                + "image.saveImage(img, '" + png + "') image.saveImage(img, '" + jpg + "')");
        assertEquals("20 10 20 10 true", lua("local w, h = image.getCanvasDimensions(c) local iw, ih = image.getDimensions(img) "
                + "r = w .. ' ' .. h .. ' ' .. iw .. ' ' .. ih .. ' ' .. tostring(c:textWidth('xx') > 0)"));
        Bitmap saved = BitmapFactory.decodeFile(png);
        assertEquals(Color.RED, saved.getPixel(5, 5));
        // (19, 0) lies right of the red square, so the blue fill shows.
        assertEquals(Color.BLUE, saved.getPixel(19, 0));
        // the ellipse's outline, from y 8 down to y 2
        assertEquals(Color.GREEN, saved.getPixel(12, 5));
        // (14, 5) is inside the ring; stroking draws only the outline, so the blue remains.
        assertEquals(Color.BLUE, saved.getPixel(14, 5));
        Bitmap jpeg = BitmapFactory.decodeFile(jpg);
        assertEquals(20, jpeg.getWidth());
        // JPEG is lossy, so the red square is checked by channel ranges rather than by an exact
        // colour.
        assertEquals(true, Color.red(jpeg.getPixel(3, 5)) > 200 && Color.blue(jpeg.getPixel(3, 5)) < 50);
        assertEquals("20 10", lua("local i = image.loadImage('" + png + "') r = table.concat({image.getDimensions(i)}, ' ')"));
    }

    @Test
    public void makeImageIsNotChangedByLaterDrawing() {
        // The translate shifts the red rectangle from x 0 to 2 onto x 2 to 4, so in img2 (3, 1) is
        // red and (1, 1) keeps the blue; img was made before that drawing and stays blue at (3,
        // 1).
        lua("c = image.createCanvas(4, 4) c:setColor(0, 0, 1, 1) c:translate(2, 0) c:fill() img = image.makeImage(c) "
                + "c:setColor(1, 0, 0, 1) c:beginPath() c:moveToPoint(0, 0) c:lineToPoint(2, 0) c:lineToPoint(2, 4) "
                + "c:lineToPoint(0, 4) c:fillPath() img2 = image.makeImage(c)");
        assertEquals(Color.BLUE, bitmapOf("img").getPixel(3, 1));
        Bitmap drawn = bitmapOf("img2");
        // drawn on in the copy, still translated
        assertEquals(Color.BLUE, drawn.getPixel(1, 1));
        assertEquals(Color.RED, drawn.getPixel(3, 1));
    }

    @Test
    public void createCanvasRefusesBadSizesAndReusesAMatchingCanvas() {
        // Zero or negative sizes give nil; the parentheses keep only the first value.
        assertEquals("nil nil", lua("r = tostring((image.createCanvas(0, 5))) .. ' ' .. tostring((image.createCanvas(5, -1)))"));
        // Handing back a canvas of the same size returns that canvas; a different size with it
        // gives nil.
        assertEquals("true nil", lua("c = image.createCanvas(4, 4) c:setColor(1, 0, 0, 1) c:fill() img = image.makeImage(c) "
                + "r = tostring(image.createCanvas(4, 4, c) == c) .. ' ' .. tostring((image.createCanvas(4, 5, c)))"));
        // The reused canvas comes back cleared to 0, while img, made before the reuse, keeps its
        // red.
        assertEquals(0, bitmapOf("image.makeImage(c)").getPixel(1, 1));
        assertEquals(Color.RED, bitmapOf("img").getPixel(1, 1));
    }

    @Test
    public void imagesLoadFromAssetsAndDataAndDrawScaledOrNot() {
        assertEquals("2 3 2 3 nil nil", lua("local a = image.loadImage('red.png') local d = image.imageFromData(readasset('red.png')) "
                + "r = table.concat({image.getDimensions(a)}, ' ') .. ' ' .. table.concat({image.getDimensions(d)}, ' ') .. ' ' "
                + ".. tostring((image.loadImage('none.png'))) .. ' ' .. tostring((image.imageFromData('not an image')))"));
        lua("c = image.createCanvas(8, 8) local red = image.loadImage('red.png') "
                + "c:drawImage(red, 0, 0) c:drawImage(red, 4, 0, 4, 6)");
        Bitmap b = bitmapOf("image.makeImage(c)");
        // unscaled 2 x 3 at the bottom left; scaled to 4 x 6 beside it (y grows upward)
        assertEquals(Color.RED, b.getPixel(1, 5));
        assertEquals(0, b.getPixel(1, 4));
        assertEquals(Color.RED, b.getPixel(7, 2));
        assertEquals(0, b.getPixel(7, 1));
    }

    @Test
    public void screenCaptureGivesAnImageThatUploadsToTheTexture() {
        // currentBufferToImage gives an image of the asked size, and the same chunk then uploads
        // it with bitmapTexImage2D.
        assertEquals("8 4", lua("shot = currentBufferToImage(8, 4) r = table.concat({image.getDimensions(shot)}, ' ') "
                + "bitmapTexImage2D(shot)"));
    }
}
