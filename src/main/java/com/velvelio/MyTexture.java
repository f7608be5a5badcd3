/*
 * Uploads an image file to OpenGL ES as a 2D texture, choosing the decoder by whether the
 * lower-cased path contains ".jpg" or ".png". No texture names are generated here: each upload
 * takes the next entry of the int array passed to the constructor, binds it, and fills it with
 * glTexImage2D using nearest filtering. The id from the last load() is kept for GetTextureID().
 */
package com.velvelio;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import de.matthiasmann.twl.utils.PNGDecoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MyTexture {
	/** The texture pointer */
	private int mTextureId = -1;

	/** The bitmap that we're going to use */
	private Bitmap mBitmap;
	
	/**
	 * Replaced by the constructor's array, so slots are shared with whoever created that array.
	 */
	int[] textures = new int[100];

	
	/**
	 * Cursor into textures; it starts at 1, so slot 0 is never handed out, and it advances once
	 * per upload with no bound check.
	 */
	int iIndText = 1;

	public MyTexture(int[] _textures) {
		this.textures = _textures; 
	}
	
	public int GetTextureID()
	{
		return mTextureId;
	}
	// Carica una texture in memoria ella scheda video.
	public int load(String filename, GL10 gl) {
		// Returns -1 only when the file is missing; a path matching neither extension returns the
		// previous mTextureId.
		int retText = -1;
		File f = new File(filename);
		if (!f.exists()) {
			retText = -1;
		} else {
			// The test is contains, not endsWith, and ".jpg" is tried first, so "a.jpg.png" is
			// decoded as JPEG.
			if (filename.toLowerCase().contains(".jpg")) {
				mBitmap = BitmapFactory.decodeFile(filename);
				mTextureId = loadJPGTexture(gl, mBitmap, false);
			} else if (filename.toLowerCase().contains(".png")) {
				mTextureId = loadPNGTextures(filename, gl);
			}
			retText = mTextureId;
		}

		return retText;
	}
	/**
	 * Carica la texture
	 */
	public int loadJPGTexture(GL10 gl, Bitmap bmp, boolean reverseRGB) {
		int texID[] = new int[1];

		/**
		 * Prima effettuo la conversione da Bitmap ad intbuffer tenendo conto del
		 * formato rgb
		 */
		ByteBuffer bb = ByteBuffer.allocateDirect(bmp.getHeight()
				* bmp.getWidth() * 4);
		// Big-endian puts each int's high byte first, so the R,G,B,A packing below lands in memory
		// in GL_RGBA byte order.
		bb.order(ByteOrder.BIG_ENDIAN);
		IntBuffer ib = bb.asIntBuffer();
		int pix;
		byte a, r, g, b;
		// y runs from height-1 down to 0 while the row read is height-y-1, so rows are copied top
		// row first.
		for (int y = bmp.getHeight() - 1; y > -1; y--) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				pix = bmp.getPixel(x, bmp.getHeight() - y - 1);
				a = (byte) ((pix >> 24) & 0xFF);
				r = (byte) ((pix >> 16) & 0xFF);
				g = (byte) ((pix >> 8) & 0xFF);
				b = (byte) (pix & 0xFF);
				// The source alpha is dropped and 0xFF written instead; e.g. pix 0x80FF8000
				// becomes 0xFF8000FF, bytes FF 80 00 FF.
				ib.put((r & 0xFF) << 24 | (g & 0xFF) << 16 | (b & 0xFF) << 8 | 0xFF);
			}
		}
		// glTexImage2D reads from the buffer's position, so both views are rewound to 0 after
		// filling.
		ib.position(0);
		bb.position(0);

		texID[0] = textures[iIndText];
		iIndText++;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texID[0]);
		
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bmp.getWidth(),
				bmp.getHeight(), 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);

		return texID[0];
	}
	
	/**
	 * Returns 0 when the file cannot be opened or decoded; those failures happen before a slot is
	 * taken, so iIndText is not advanced. The GL11 casts need gl to implement GL11.
	 */
	public int loadPNGTextures(String filename, GL10 gl) {
		int iRet = 0;
		
		try (InputStream in = new FileInputStream(filename)) {
		PNGDecoder decoder = new PNGDecoder(in);
		ByteBuffer buf = ByteBuffer.allocateDirect(4 * decoder.getWidth()
				* decoder.getHeight());
		// Decodes into tightly packed RGBA rows of width*4 bytes.
		decoder.decode(buf, decoder.getWidth() * 4, PNGDecoder.Format.RGBA);
		buf.flip();

		buf.position(0);

		iRet = textures[iIndText];
		iIndText++;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, iRet);
		((GL11)gl).glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_NEAREST);
		((GL11)gl).glTexParameteri(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_NEAREST);
	
		// Alignment 4 matches rows of width*4 bytes, so no row padding is assumed.
		gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA,
				decoder.getWidth(), decoder.getHeight(), 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, buf);
		
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		
		return iRet;
	
	}


}
