/*
 * Checks the device queries that Lua can call: network reachability against Robolectric's
 * connectivity service, the locale's codes together with nanoTime, and drawText on the paint of a
 * Lua canvas.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.net.ConnectivityManager;

import java.util.Locale;

import org.junit.Test;

public class DeviceTest extends AppTestCase {

    @Test
    public void networkReachableFollowsTheActiveNetwork() {
        assertEquals("true", lua("r = tostring(networkReachable())"));
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network, networkReachable turns false.
        assertEquals("false", lua("r = tostring(networkReachable())"));
    }

    @Test
    public void countryAndLanguageFollowTheLocaleAndNanoTimeGrows() {
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("fr", "ca"));
            assertEquals("CA FR_CA true", lua("local t = nanoTime() r = localCountryCode() .. ' ' .. preferredLanguage() "
                    + ".. ' ' .. tostring(nanoTime() > t)"));
        } finally {
            // The default locale is restored so later tests see the usual one.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void drawTextDrawsOnACanvasWithAPaint() {
        lua("c = image.createCanvas(40, 20) c:setColor(1, 0, 0, 1) c:setFont('Helvetica', 18) "
                + "c.object.paint:setStyle(luajava.bindClass('android.graphics.Paint$Style').STROKE) "
                + "drawText(c.object.canvas, c.object.paint, 'HH', 2, 18) shown = image.makeImage(c)");
        android.graphics.Bitmap b = this.<Image.IImage>object("shown").bitmap;
        // Counting pixels whose red is over 128 shows whether the text reached the bitmap; more
        // than 10 of them means the 'HH' strokes were drawn.
        int red = 0;
        for (int x = 0; x < 40; x++)
            for (int y = 0; y < 20; y++)
                red += Color.red(b.getPixel(x, y)) > 128 ? 1 : 0;
        assertEquals(true, red > 10);
        // drawText leaves the paint in FILL style, though it was set to STROKE before the call.
        assertEquals("FILL", lua("r = c.object.paint:getStyle():name()"));
    }
}
