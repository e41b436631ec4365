package com.zalleria.utils;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for the WAV files of voice messages. A WAV file is "RIFF", a 32-bit size, "WAVE", then
 * chunks of a 4-byte id, a 32-bit little-endian size and the data (padded to an even length).
 * Playback skips a fixed 44-byte header, which only holds when "fmt " (16 bytes) is directly
 * followed by "data". Recordings from Apple devices put a "FLLR" padding chunk in between, and some
 * senders use 8-bit mu-law instead of 16-bit PCM, hence the fixes below.
 */
public class AudioUtil {

    private static final int WAVE_FORMAT_PCM = 1;
    private static final int WAVE_FORMAT_MULAW = 7;
    private static final int CANONICAL_HEADER_SIZE = 44;

    /**
     * True when the data is a RIFF/WAVE file holding a "FLLR" chunk.
     */
    public static boolean isContainFLLRChunk(byte[] wavData) {
        return findChunk(wavData, "FLLR") != -1;
    }

    /**
     * Returns the file without its "FLLR" chunks and with the RIFF size corrected. Data that is
     * not a WAV file, or has no such chunk, is returned unchanged.
     */
    public static byte[] removeFLLRChunk(byte[] wavData) {
        if (!isWave(wavData)) {
            return wavData;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(wavData.length);
        out.write(wavData, 0, 12);
        int offset = 12;
        boolean removed = false;
        while (offset + 8 <= wavData.length) {
            String id = new String(wavData, offset, 4);
            int size = readInt(wavData, offset + 4);
            int end = chunkEnd(wavData, offset, size);
            if ("FLLR".equals(id)) {
                removed = true;
            } else {
                out.write(wavData, offset, end - offset);
            }
            offset = end;
        }
        if (!removed) {
            return wavData;
        }
        // anything after the last whole chunk is kept as it was
        if (offset < wavData.length) {
            out.write(wavData, offset, wavData.length - offset);
        }
        byte[] result = out.toByteArray();
        writeInt(result, 4, result.length - 8);
        return result;
    }

    /**
     * True when the "fmt " chunk says 8-bit mu-law (format 7).
     */
    public static boolean isMuLaw(byte[] wavData) {
        int fmt = findChunk(wavData, "fmt ");
        return fmt != -1 && fmt + 10 <= wavData.length && readShort(wavData, fmt + 8) == WAVE_FORMAT_MULAW;
    }

    /**
     * Converts a mu-law WAV file to 16-bit PCM with the canonical 44-byte header (fmt of 16 bytes
     * directly followed by data); sample rate and channel count are kept. Data that is not mu-law
     * is returned unchanged.
     */
    public static byte[] decodeMuLaw(byte[] wavData) {
        if (!isMuLaw(wavData)) {
            return wavData;
        }
        int fmt = findChunk(wavData, "fmt ");
        int data = findChunk(wavData, "data");
        if (data == -1 || fmt + 16 > wavData.length) {
            return wavData;
        }
        int channels = readShort(wavData, fmt + 10);
        int sampleRate = readInt(wavData, fmt + 12);
        int dataStart = data + 8;
        int dataSize = Math.min(readInt(wavData, data + 4), wavData.length - dataStart);
        if (dataSize < 0) {
            dataSize = 0;
        }

        byte[] result = new byte[CANONICAL_HEADER_SIZE + dataSize * 2];
        writeHeader(result, channels, sampleRate, 16, dataSize * 2);
        for (int i = 0; i < dataSize; i++) {
            short sample = muLawToLinear(wavData[dataStart + i]);
            result[CANONICAL_HEADER_SIZE + i * 2] = (byte) (sample & 0xff);
            result[CANONICAL_HEADER_SIZE + i * 2 + 1] = (byte) ((sample >> 8) & 0xff);
        }
        return result;
    }

    /**
     * The sample rate from the "fmt " chunk, or 8000 (the rate of telephone-quality voice) when
     * the data is not a readable WAV file.
     */
    public static int getSampleRate(byte[] wavData) {
        int fmt = findChunk(wavData, "fmt ");
        if (fmt == -1 || fmt + 16 > wavData.length) {
            return 8000;
        }
        return readInt(wavData, fmt + 12);
    }

    /**
     * G.711 mu-law expansion: the byte is stored inverted; bit 7 is the sign, bits 4-6 the
     * exponent and bits 0-3 the mantissa, on a scale biased by 0x84.
     */
    private static short muLawToLinear(byte muLaw) {
        int u = ~muLaw & 0xff;
        int sign = u & 0x80;
        int exponent = (u >> 4) & 0x07;
        int mantissa = u & 0x0f;
        int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
        return (short) (sign != 0 ? -sample : sample);
    }

    private static void writeHeader(byte[] out, int channels, int sampleRate, int bitsPerSample, int dataSize) {
        int blockAlign = channels * bitsPerSample / 8;
        writeAscii(out, 0, "RIFF");
        writeInt(out, 4, CANONICAL_HEADER_SIZE - 8 + dataSize);
        writeAscii(out, 8, "WAVE");
        writeAscii(out, 12, "fmt ");
        writeInt(out, 16, 16);
        writeShort(out, 20, WAVE_FORMAT_PCM);
        writeShort(out, 22, channels);
        writeInt(out, 24, sampleRate);
        writeInt(out, 28, sampleRate * blockAlign);
        writeShort(out, 32, blockAlign);
        writeShort(out, 34, bitsPerSample);
        writeAscii(out, 36, "data");
        writeInt(out, 40, dataSize);
    }

    private static boolean isWave(byte[] wavData) {
        return wavData != null && wavData.length >= 12
                && "RIFF".equals(new String(wavData, 0, 4))
                && "WAVE".equals(new String(wavData, 8, 4));
    }

    /**
     * Offset of the first chunk with this id (its id field), or -1.
     */
    private static int findChunk(byte[] wavData, String chunkId) {
        if (!isWave(wavData)) {
            return -1;
        }
        int offset = 12;
        while (offset + 8 <= wavData.length) {
            if (chunkId.equals(new String(wavData, offset, 4))) {
                return offset;
            }
            offset = chunkEnd(wavData, offset, readInt(wavData, offset + 4));
        }
        return -1;
    }

    /**
     * End of the chunk at offset including its pad byte, never past the data nor before the chunk
     * header's end (a broken size cannot loop).
     */
    private static int chunkEnd(byte[] wavData, int offset, int size) {
        long end = (long) offset + 8 + (size & 0xffffffffL) + (size & 1);
        return (int) Math.min(end, wavData.length);
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8)
                | ((b[offset + 2] & 0xff) << 16) | ((b[offset + 3] & 0xff) << 24);
    }

    private static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
    }

    private static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
        b[offset + 2] = (byte) (value >> 16);
        b[offset + 3] = (byte) (value >> 24);
    }

    private static void writeShort(byte[] b, int offset, int value) {
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    private static void writeAscii(byte[] b, int offset, String s) {
        for (int i = 0; i < s.length(); i++) {
            b[offset + i] = (byte) s.charAt(i);
        }
    }
}
