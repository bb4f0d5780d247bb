package com.torvotec.speechrecognition.example;

import android.media.AudioRecord;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The device's microphone for Robolectric's AudioRecord shadow: it hands out the 16-bit PCM of a
 * canonical wav file (44-byte header) at the recorder's real-time pace, then silence.
 */
public final class FileMicrophone implements ShadowAudioRecord.AudioRecordSource {
    private final byte[] pcm;
    private final int bytesPerSecond;
    private long handedOut;
    private long startNanos = -1;

    private FileMicrophone(byte[] pcm, int sampleRate) {
        this.pcm = pcm;
        this.bytesPerSecond = sampleRate * 2;
    }

    /** Every AudioRecord made from now on hears this file from its start. */
    public static void play(File wav) throws IOException {
        byte[] bytes = Files.readAllBytes(wav.toPath());
        byte[] pcm = Arrays.copyOfRange(bytes, Math.min(44, bytes.length), bytes.length);
        // The shadow asks for the source at every read, so each recorder keeps its own.
        Map<AudioRecord, FileMicrophone> sources = Collections.synchronizedMap(new WeakHashMap<>());
        ShadowAudioRecord.setSourceProvider((AudioRecord record) ->
                sources.computeIfAbsent(record, key -> new FileMicrophone(pcm, key.getSampleRate())));
    }

    @Override
    public synchronized int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
        if (startNanos < 0) {
            startNanos = System.nanoTime();
        }
        long dueNanos = startNanos + (handedOut + size) * 1_000_000_000L / bytesPerSecond;
        try {
            long waitNanos = dueNanos - System.nanoTime();
            if (waitNanos > 0) {
                Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
            }
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            return 0;
        }
        int available = (int) Math.max(0, Math.min(size, pcm.length - handedOut));
        System.arraycopy(pcm, (int) Math.min(handedOut, pcm.length), buffer, offset, available);
        Arrays.fill(buffer, offset + available, offset + size, (byte) 0);
        handedOut += size;
        return size;
    }
}
