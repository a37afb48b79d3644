// Stand-in for the Android-only Bitmap.asImageBitmap of Compose, which the desktop artifacts lack: it
// copies the bitmap's pixels into a Skia bitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

fun Bitmap.asImageBitmap(): ImageBitmap {
    val info = ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL)
    // This stub makes a copy, so later changes to the Android bitmap don't show, unlike Compose,
    // whose ImageBitmap wraps that same bitmap.
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asIntBuffer().put(pixels) }
    return org.jetbrains.skia.Bitmap().apply {
        allocPixels(info)
        installPixels(bytes.array())
    }.asComposeImageBitmap()
}
