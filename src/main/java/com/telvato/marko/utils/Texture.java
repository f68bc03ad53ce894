/*
 * Decodes an image from an app asset or a file path into a Bitmap. It then copies the pixels into
 * a direct, native-order ByteBuffer as RGBA bytes, with the width and height alongside, ready for
 * a GL upload. mTextureID is a one-element array so that a GL gen call can fill in the texture's
 * name.
 */
package com.telvato.marko.utils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An image's RGBA pixels, ready to become a GL texture; mTextureID holds its GL name once made.
 */
public class Texture {

    public int mWidth;
    public int mHeight;
    public ByteBuffer mData;
    public int[] mTextureID = new int[1];

    /** The texture of an asset, or null when it can't be read. */
    public static Texture loadTextureFromApk(String fileName, AssetManager assets) {
        try (InputStream in = assets.open(fileName)) {
            return fromStream(in);
        } catch (IOException e) {
            Log.e("texture", "no texture " + fileName);
            return null;
        }
    }

    /** The texture of a file name in a folder, or null when it can't be read. */
    public static Texture loadTextureFromSD(String fileName, String folder) {
        // folder and fileName are joined as they are, so folder must end with its path separator.
        try (InputStream in = new FileInputStream(folder + fileName)) {
            return fromStream(in);
        } catch (IOException e) {
            Log.e("texture", "no texture " + folder + fileName);
            return null;
        }
    }

    private static Texture fromStream(InputStream in) {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        // decodeStream returns null for data it cannot decode as an image, and the loaders then
        // return null as well.
        if (bitmap == null) {
            return null;
        }
        Texture texture = new Texture();
        texture.mWidth = bitmap.getWidth();
        texture.mHeight = bitmap.getHeight();
        int[] pixels = new int[texture.mWidth * texture.mHeight];
        bitmap.getPixels(pixels, 0, texture.mWidth, 0, 0, texture.mWidth, texture.mHeight);
        // Four bytes per pixel. The buffer is direct so GL can read it outside the Java heap.
        texture.mData = ByteBuffer.allocateDirect(pixels.length * 4).order(ByteOrder.nativeOrder());
        for (int pixel : pixels) {
            // getPixels yields packed ARGB ints, and the shifts write red, green, blue, then
            // alpha. Example: 0x80FF2010 becomes the bytes FF, 20, 10, 80.
            texture.mData.put((byte) (pixel >>> 16)).put((byte) (pixel >>> 8)).put((byte) pixel).put((byte) (pixel >>> 24));
        }
        // The puts left the position at the end, so rewind sets it back to 0 for whatever reads
        // the buffer next.
        texture.mData.rewind();
        return texture;
    }
}
