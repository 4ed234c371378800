/*
 * Loads WAV files as effects of the Lua sound module and checks the PCM bytes that Robolectric's
 * AudioTrack shadow reports as written. It also checks the encoding, seeking, looping, stopping,
 * volume, one track per played effect, and nil for bad files. The wav helper writes a 44-byte
 * header at 8000 Hz with a caller-given byte rate. The listener added before each test gathers
 * written chunks, the last encoding and the tracks into shared fields. Playing happens on another
 * thread, so awaitPlayed polls for up to ten seconds.
 */
package com.veldato.jurassicworldmoviemaker;

import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

public class SoundTest extends AppTestCase {

    /**
     * The RIFF size is 36 plus the data length, the fmt chunk is 16 bytes of format 1, and block
     * align is channels times bits over 8. For example, 2 channels of 16 bits give an align of 4,
     * so 16 data bytes make 4 frames. The byteRate is written as given rather than derived from
     * the other fields.
     */
    String wav(String name, int channels, int bits, int byteRate, byte[] data) throws IOException {
        File f = new File(activity.getFilesDir(), name);
        ByteBuffer b = ByteBuffer.allocate(44 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + data.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) channels).putInt(8000).putInt(byteRate).putShort((short) (channels * bits / 8))
                .putShort((short) bits).put("data".getBytes()).putInt(data.length).put(data);
        FileOutputStream os = new FileOutputStream(f);
        os.write(b.array());
        os.close();
        return f.getPath();
    }

    /**
     * Filled from the play thread by the listener below; the set gathers distinct tracks, so its
     * size counts the tracks that effects used.
     */
    final ByteArrayOutputStream played = new ByteArrayOutputStream();
    final int[] encoding = new int[1];
    final Set<AudioTrack> tracks = new HashSet<>();

    @Before
    public void listen() {
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                // Chunks arrive on the play thread; the lock keeps each chunk, its encoding and
                // its track recorded together.
                synchronized (played) {
                    played.write(data, 0, data.length);
                    encoding[0] = format.getEncoding();
                    tracks.add(track);
                }
            }
        });
    }

    /** Waits for the play thread to write n bytes and end. */
    void awaitPlayed(Sound.Effect e, int n) throws InterruptedException {
        // The loop needs both enough bytes and the effect's audioTrack back to null, which marks
        // the play thread as finished; with n = 0 it waits only for the null.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && (played.size() < n || e.audioTrack != null))
            Thread.sleep(10);
    }

    @Test
    public void anEffectPlaysItsSamplesStopsSeeksAndSetsItsVolume() throws Exception {
        byte[] samples = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        lua("mono = sound.loadEffect('" + wav("mono.wav", 1, 8, 8000, samples) + "') mono:play(0.5)");
        awaitPlayed(object("mono"), 16);
        assertEquals(Arrays.toString(samples), Arrays.toString(played.toByteArray()));
        assertEquals(AudioFormat.ENCODING_PCM_8BIT, encoding[0]);

        played.reset();
        // 2 frames of 4 bytes in
        lua("stereo = sound.loadEffect('" + wav("stereo.wav", 2, 16, 32000, samples) + "') stereo:seek(0.00025) stereo:play()");
        Sound.Effect stereo = object("stereo");
        awaitPlayed(stereo, 8);
        assertEquals(Arrays.toString(Arrays.copyOfRange(samples, 8, 16)), Arrays.toString(played.toByteArray()));
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, encoding[0]);
        // rewound for the next play
        assertEquals(44, stereo.raf.getFilePointer());

        // The second argument of 1 makes the effect repeat; over 100 bytes from 16 data bytes
        // means several passes.
        lua("stereo:play(1, 1)");
        // looping until stopped
        while (played.size() < 100)
            Thread.sleep(10);
        // The gain set here outlives the stop and is read after the track has been released.
        lua("stereo:volume(0.25) stereo:stop()");
        // Cleared after the stop, so awaitPlayed with 0 waits only for audioTrack to become null.
        played.reset();
        awaitPlayed(stereo, 0);
        assertEquals(0.25f, stereo.gain, 0);
        assertEquals(null, stereo.audioTrack);
    }

    @Test
    public void anAssetEffectKeepsItsDataAndASecondPlayWhilePlayingIsIgnored() throws Exception {
        // the first load also moves the module's one remembered asset off an earlier test's folder
        lua("sound.loadEffect('red.png') beep = sound.loadEffect('beep.wav') sound.loadEffect('red.png') beep:play()");
        awaitPlayed(object("beep"), 16);
        // The asset's 16 data bytes, compared as text.
        assertEquals("defghijklmnopqrs", played.toString());

        played.reset();
        byte[] samples = new byte[4096];
        Arrays.fill(samples, (byte) 9);
        // The second play comes while the first is still writing 4096 bytes; the count checked
        // after a further 100 ms shows it added nothing.
        lua("long = sound.loadEffect('" + wav("long.wav", 1, 8, 8000, samples) + "') long:play() long:play()");
        awaitPlayed(object("long"), 4096);
        Thread.sleep(100);
        assertEquals(4096, played.size());
        // one track for each effect played
        assertEquals(2, tracks.size());
    }

    @Test
    public void badFilesGiveNil() throws Exception {
        byte[] samples = {1, 2};
        String bad = wav("bad.wav", 1, 8, 8000, samples);
        byte[] header = java.nio.file.Files.readAllBytes(new File(bad).toPath());
        // Offset 8 is the first byte of the WAVE tag, so the header no longer parses.
        header[8] = 'X';
        new FileOutputStream(bad).write(header);
        // In order, these are the broken tag, a byte rate of 4000 against the 8000 that 8000 Hz
        // mono 8-bit gives, and a missing file, each nil; the good asset gives a table.
        assertEquals("nil nil nil table", lua("r = tostring(sound.loadEffect('" + bad + "')) .. ' ' .. "
                + "tostring(sound.loadEffect('" + wav("rate.wav", 1, 8, 4000, samples) + "')) .. ' ' .. "
                + "tostring(sound.loadEffect('/no/such.wav')) .. ' ' .. type(sound.loadEffect('beep.wav'))"));
    }

    @Test
    public void collectingAnEffectClosesItsFile() throws Exception {
        // Calls the finalizer directly; afterwards getFilePointer on the closed file must throw
        // IOException, which is the passing case.
        lua("e = sound.loadEffect('beep.wav') e:__gc()");
        try {
            this.<Sound.Effect>object("e").raf.getFilePointer();
            throw new AssertionError("still open");
        } catch (IOException closed) {
            // closed
        }
    }
}
