package com.velvelio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Screen text: the printable ASCII characters of the font R.raw.font1 drawn into one texture, 16
 * cells a row, then one textured quad per character of the text.
 */
public class TexFont
{
	private final static int FIRST_CHAR = 32;
	private final static int LAST_CHAR = 126;
	private final static int CELL = 16;
	private final static int COLUMNS = 16;
	private final static int TEX_WIDTH = 256;
	private final static int TEX_HEIGHT = 128;

	Context context;
	FileOutputStream fOut;
	int iTexId;
	FloatBuffer vertexBuffer;
	FloatBuffer textBuffer;

	public TexFont(Context context, GL10 gl, FileOutputStream fOut, int texId)
	{
		this.context=context;
		this.fOut=fOut;
		iTexId=texId;
		vertexBuffer=ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textBuffer=ByteBuffer.allocateDirect(8*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	public void LoadFontAlt(GL10 gl) throws IOException
	{
		// Typeface reads a font from a file, so the raw resource is copied out first.
		File fontFile=new File(context.getCacheDir(), "font1.ttf");
		try(InputStream in=context.getResources().openRawResource(R.raw.font1);
				FileOutputStream out=new FileOutputStream(fontFile))
		{
			byte[] buf=new byte[8192];
			int iRead;
			while((iRead=in.read(buf))>0)
				out.write(buf, 0, iRead);
		}

		Paint paint=new Paint();
		paint.setTypeface(Typeface.createFromFile(fontFile));
		paint.setTextSize(14);
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);

		// Black characters on white cells, so the text reads on the white background.
		Bitmap bmp=Bitmap.createBitmap(TEX_WIDTH, TEX_HEIGHT, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		Canvas canvas=new Canvas(bmp);
		for(int c=FIRST_CHAR;c<=LAST_CHAR;c++)
		{
			int iCell=c-FIRST_CHAR;
			canvas.drawText(String.valueOf((char)c), (iCell%COLUMNS)*CELL+3, (iCell/COLUMNS+1)*CELL-4, paint);
		}

		// MyTexture uploads into its table's slot iIndText: here the one name this font was given.
		MyTexture upload=new MyTexture(new int[] { iTexId });
		upload.iIndText=0;
		upload.loadJPGTexture(gl, bmp, false);
		fOut.write(("font loaded: "+TEX_WIDTH+"x"+TEX_HEIGHT+"\r").getBytes());
	}

	/**
	 * x and y are screen pixels from the top left corner. The caller pushes and pops the model
	 * view; the projection is put back, and the depth test is on again, when it returns.
	 */
	public void PrintAt(GL10 gl, String text, int x, int y)
	{
		DisplayMetrics dm=context.getResources().getDisplayMetrics();
		float size=CELL*dm.density;
		float du=(float)CELL/TEX_WIDTH;
		float dv=(float)CELL/TEX_HEIGHT;

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, dm.widthPixels, dm.heightPixels, 0, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, iTexId);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textBuffer);

		for(int i=0;i<text.length();i++)
		{
			int iCell=text.charAt(i)-FIRST_CHAR;
			float u=(iCell%COLUMNS)*du;
			float v=(iCell/COLUMNS)*dv;
			float left=x+i*size;
			vertexBuffer.put(new float[] { left, y, left, y+size, left+size, y, left+size, y+size });
			textBuffer.put(new float[] { u, v, u, v+dv, u+du, v, u+du, v+dv });
			((Buffer) vertexBuffer).position(0);
			((Buffer) textBuffer).position(0);
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}

		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}
}
