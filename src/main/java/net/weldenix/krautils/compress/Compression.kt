/*
 * Wraps Apache Commons Compress codecs in singletons that compress or decompress a whole byte
 * array in one call. Every object follows one path: compressBytes copies the input, writes it
 * through the codec's output stream into an in-memory buffer and returns that buffer's bytes,
 * while decompressBytes copies the input, wraps it in the codec's input stream and reads it to the
 * end. The objects keep no fields, so calls need no set order. Data must be decompressed by the
 * same object that compressed it, since each input stream reads only its own format.
 */
package net.weldenix.krautils.compress

import java.io.ByteArrayOutputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream
import org.apache.commons.compress.compressors.deflate.DeflateCompressorInputStream
import org.apache.commons.compress.compressors.deflate.DeflateCompressorOutputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorInputStream
import org.apache.commons.compress.compressors.lz4.BlockLZ4CompressorOutputStream
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorInputStream
import org.apache.commons.compress.compressors.lz4.FramedLZ4CompressorOutputStream
import org.apache.commons.compress.compressors.lzma.LZMACompressorInputStream
import org.apache.commons.compress.compressors.lzma.LZMACompressorOutputStream
import org.apache.commons.compress.compressors.pack200.Pack200CompressorInputStream
import org.apache.commons.compress.compressors.pack200.Pack200CompressorOutputStream
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorInputStream
import org.apache.commons.compress.compressors.snappy.FramedSnappyCompressorOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorInputStream
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream

/**
 * Being sealed, the set of codecs is fixed to the objects nested here, so a when over Compression
 * can be exhaustive without an else branch.
 */
sealed class Compression {

    /**
     * Compresses and returns a copy of the given [bytes].
     */
    abstract fun compressBytes(bytes: ByteArray): ByteArray

    /**
     * Decompresses and returns a copy of the given [bytes].
     */
    abstract fun decompressBytes(bytes: ByteArray): ByteArray

    object BZip2 : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            // The codec stream is given its own copy of the input rather than the caller's array.
            val copy = bytes.copyOf()
            // The buffer starts at the input's size and grows as needed. For an empty input it
            // starts at zero capacity and still grows to hold whatever the codec writes.
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                BZip2CompressorOutputStream(bytesOut).use { bzip2Out ->
                    bzip2Out.write(copy)
                }
                // This runs only after the inner use block has closed the codec stream, which
                // writes the codec's final data. Reading the buffer before that would return
                // incomplete output. Any close that reaches the buffer does nothing, since closing
                // a ByteArrayOutputStream has no effect, so its bytes stay readable here.
                bytesOut.toByteArray()
            }
        }

        /**
         * readBytes reads until the stream ends. Malformed or truncated input makes the codec
         * stream throw, and that exception reaches the caller unchanged.
         */
        override fun decompressBytes(bytes: ByteArray): ByteArray =
            BZip2CompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    object Deflate : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                DeflateCompressorOutputStream(bytesOut).use { deflateOut ->
                    deflateOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        /**
         * use closes the decoder stream after readBytes returns, and also when reading throws.
         */
        override fun decompressBytes(bytes: ByteArray): ByteArray =
            DeflateCompressorInputStream(bytes.copyOf().inputStream()).use { it.readBytes() }
    }

    /**
     * Output carries the standard gzip header and trailer, written with the stream's default
     * settings.
     */
    object Gzip : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                GzipCompressorOutputStream(bytesOut).use { gzipOut ->
                    gzipOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            GzipCompressorInputStream(bytes.copyOf().inputStream()).use { it.readBytes() }
    }

    /**
     * Writes raw LZ4 blocks with no frame around them, so this output is not readable by LZ4Framed
     * and LZ4Framed output is not readable here.
     */
    object LZ4Block : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                BlockLZ4CompressorOutputStream(bytesOut).use { lz4Out ->
                    lz4Out.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            BlockLZ4CompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    /**
     * Wraps the LZ4 blocks in the LZ4 frame format, whose header the framed input stream checks
     * when decompressing.
     */
    object LZ4Framed : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                FramedLZ4CompressorOutputStream(bytesOut).use { lz4Out ->
                    lz4Out.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            FramedLZ4CompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    /**
     * Produces the legacy .lzma format, which is not the XZ container, so data from Lzma and XZ
     * cannot be decompressed by each other.
     */
    object Lzma : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                LZMACompressorOutputStream(bytesOut).use { lzmaOut ->
                    lzmaOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            LZMACompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    /**
     * The Pack200 streams pack and unpack JAR archive content, so compressBytes expects the bytes
     * of a JAR rather than arbitrary data. The object and both of its methods carry the
     * annotation, so it marks each use.
     */
    @Pack200RemovalWarning
    object Pack200 : Compression() {
        @Pack200RemovalWarning
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                Pack200CompressorOutputStream(bytesOut).use { pack200Out ->
                    pack200Out.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        @Pack200RemovalWarning
        override fun decompressBytes(bytes: ByteArray): ByteArray =
            Pack200CompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    /**
     * Uses the Snappy framing format, whose stream identifier chunk the framed input stream
     * expects at the start when decompressing.
     */
    object SnappyFramed : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                FramedSnappyCompressorOutputStream(bytesOut).use { snappyOut ->
                    snappyOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            FramedSnappyCompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    object XZ : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                XZCompressorOutputStream(bytesOut).use { xzOut ->
                    xzOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        override fun decompressBytes(bytes: ByteArray): ByteArray =
            XZCompressorInputStream(bytes.copyOf().inputStream()).readBytes()
    }

    object Zstd : Compression() {
        override fun compressBytes(bytes: ByteArray): ByteArray {
            val copy = bytes.copyOf()
            return ByteArrayOutputStream(copy.size).use { bytesOut ->
                ZstdCompressorOutputStream(bytesOut).use { zstdOut ->
                    zstdOut.write(copy)
                }
                bytesOut.toByteArray()
            }
        }

        /**
         * As in Deflate and Gzip, use closes the decoder stream once reading finishes or fails.
         */
        override fun decompressBytes(bytes: ByteArray): ByteArray =
            ZstdCompressorInputStream(bytes.copyOf().inputStream()).use { it.readBytes() }
    }
}
