/*
 * Checks the Lua functions around assets and output: require over Lua assets, the asset readers,
 * argument errors raised as Lua errors, and print writing into the log.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** Lua's own jobs: reading the app's assets and printing. */
public class LuaBridgeTest extends AppTestCase {

    @Test
    public void requireLoadsALuaAssetOnce() {
        // The second require returns the same table and modLoads stays 1, so the asset ran once; a
        // missing module gives true.
        assertEquals("1 true mod true", lua("local m = require 'mod' r = modLoads .. ' ' .. tostring(require('nothere'))"
                + " .. ' ' .. m.name .. ' ' .. tostring(require('mod') == m)"));
    }

    @Test
    public void assetsAreReadAsStringsBitmapsAndFiles() throws Exception {
        String mod = new String(Files.readAllBytes(new File("src/test/assets/mod.lua").toPath()));
        assertEquals(mod, lua("r = readasset('mod.lua')"));
        assertEquals(mod, lua("r = stringFromAsset('mod.lua')"));
        // With a second argument true, stringFromAsset answers true for an existing asset and nil
        // for a missing one; readasset also gives nil for a missing asset.
        assertEquals("true nil nil", lua("r = tostring(stringFromAsset('mod.lua', true)) .. ' ' "
                + ".. tostring((stringFromAsset('none.lua', true))) .. ' ' .. tostring((readasset('none.lua')))"));
        assertEquals("2 3", lua("local b = bitmapFromAsset('red.png') r = b:getWidth() .. ' ' .. b:getHeight()"));
        String path = lua("r = assetToFile('mod.lua', 'copy.lua')");
        // assetToFile writes into the app's files folder under the given name and returns that
        // path.
        assertEquals(activity.getFilesDir() + "/copy.lua", path);
        assertEquals(mod, new String(Files.readAllBytes(new File(path).toPath())));
    }

    @Test
    public void aBadArgumentIsALuaErrorThatLuaCanCatch() {
        assertEquals("false true", lua("local ok, e = pcall(readasset, {}) r = tostring(ok) .. ' ' .. tostring(e:find('string expected') ~= nil)"));
    }

    @Test
    public void printJoinsItsArgumentsWithTabs() {
        lua("print('a', 1, nil, true, {})");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("info");
        // Each argument is followed by a tab, the last one included; nil and true print as words
        // and a table as table, with no address.
        assertEquals("a\t1\tnil\ttrue\ttable\t", logs.get(logs.size() - 1).msg);
    }
}
