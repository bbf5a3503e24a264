/*
 * Checks that every Compression format gives back the bytes it compressed, that Pack200 restores a
 * JAR's manifest and entry, and that the stream formats reject input in none of the formats with
 * an IOException. The shared streamFormats list drives both the round-trip test and the garbage
 * test, while Pack200 is tested on its own with a JAR built in memory.
 */
package net.weldenix.krautils.compress

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.jar.JarEntry
import java.util.jar.JarInputStream
import java.util.jar.JarOutputStream
import java.util.jar.Manifest
import java.util.zip.CRC32
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class CompressionTest {

    private val streamFormats = listOf(
        Compression.BZip2, Compression.Deflate, Compression.Gzip, Compression.LZ4Block,
        Compression.LZ4Framed, Compression.Lzma, Compression.SnappyFramed, Compression.XZ,
        Compression.Zstd
    )

    /**
     * The 42-byte phrase repeated ten times gives 420 bytes of repeated content for every format
     * to work on.
     */
    private val text = "krautils round trip, krautils round trip. ".repeat(10).toByteArray()

    @Test
    fun `each stream format gives back what it compressed`() {
        for (format in streamFormats) {
            val compressed = format.compressBytes(text)
            // This only shows the output differs from the input, not that it is smaller.
            assertFalse(compressed.contentEquals(text), "$format left the bytes as they were")
            assertContentEquals(text, format.decompressBytes(compressed), "$format round trip")
        }
    }

    @OptIn(Pack200RemovalWarning::class)
    @Test
    fun `Pack200 gives back the entries of the JAR it packed`() {
        // The JarOutputStream constructor writes the manifest before any entry, which is what
        // jarIn.manifest reads back.
        val jar = ByteArrayOutputStream().use { bytesOut ->
            val manifest = Manifest().apply { mainAttributes.putValue("Manifest-Version", "1.0") }
            JarOutputStream(bytesOut, manifest).use { jarOut ->
                // The packer reads each entry's size from its local header, so store it with size
                // and CRC set.
                jarOut.putNextEntry(JarEntry("notes.txt").apply {
                    method = JarEntry.STORED
                    size = text.size.toLong()
                    crc = CRC32().apply { update(text) }.value
                })
                jarOut.write(text)
            }
            bytesOut.toByteArray()
        }
        val packed = Compression.Pack200.compressBytes(jar)
        assertFalse(packed.contentEquals(jar))
        JarInputStream(Compression.Pack200.decompressBytes(packed).inputStream()).use { jarIn ->
            assertEquals("1.0", jarIn.manifest.mainAttributes.getValue("Manifest-Version"))
            assertEquals("notes.txt", jarIn.nextJarEntry.name)
            assertContentEquals(text, jarIn.readBytes())
            // A null next entry shows that unpacking added no entries beyond notes.txt.
            assertEquals(null, jarIn.nextJarEntry)
        }
    }

    @Test
    fun `bytes in no format make decompressBytes throw`() {
        val garbage = "this is in none of the formats".toByteArray()
        for (format in streamFormats) {
            // Any IOException subclass satisfies the check; another exception type or no exception
            // fails it.
            assertFailsWith<IOException>("$format accepted garbage") {
                format.decompressBytes(garbage)
            }
        }
    }
}
