/*
 * Turns mesh data from a model parser into direct float buffers in native byte order and draws
 * them as plain triangle lists with glDrawArrays. Each constructor copies the given vectors and
 * then calls buildVertexBuffer, which expands indexed data into one entry per triangle corner, so
 * drawing needs no index array. The OBJ form looks up positions, normals and texture coordinates
 * through three separate index lists. The 3DS form uses one index list for all of them and also
 * builds one colour per material run, which draw applies run by run unless bLoadedText is set. A
 * texture is used only after loadTexture, and the 3DS normal buffer is filled by BuildNormalBuf.
 */
package com.velvelio;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class MyMesh3D 
{
	//log
	FileOutputStream fOut;

	/**
	 * Flat x,y,z positions; corner index k reads entries k*3 to k*3+2.
	 */
	public Vector<Float> vertice = new Vector<Float>();
	public Vector<Float> normale = new Vector<Float>();
	private Vector<Float> text = new Vector<Float>();
	public Vector<Short> faces= new Vector<Short>();
	/**
	 * OBJ form only: per-corner indices into text (pairs) and normale (triples), parallel to
	 * faces.
	 */
	private Vector<Short> vtPointer= new Vector<Short>();
	private Vector<Short> vnPointer= new Vector<Short>();

	/**
	 * One r,g,b triple per entry of nameMaterial, built by buildVertexBuffer for the 3DS form.
	 */
	private Vector<Float> vColor = new Vector<Float>();
	Vector<Material> mat=new Vector<Material>();

	boolean bIsObjFormat=false;
	MyTexture myText;
	int[] textures = new int[100];
	public FloatBuffer vertexBufferAus;
	public FloatBuffer normalBuffer;	
	public FloatBuffer textBuffer;
	int numOfFaces;

	boolean bMultiMaterialMesh=false;
	public Vector<String> nameMaterial=new Vector<String>();
	/**
	 * Triangle count of each material run, in draw order; entry i is paired with the vColor triple
	 * at i*3.
	 */
	public Vector<Integer> facesMaterial=new Vector<Integer>();

	/**
	 * Number of corners written to each buffer and drawn; in the 3DS form it equals faces.size().
	 */
	int iNumVertici;
	int iTotalVertex=0;
	public String nameObject;
	public int iNumVertices;

	/**
	 * 3DS form: vn fills normale and vt fills text. Every corner in f indexes all three arrays.
	 */
	public MyMesh3D(
			Vector<Float> v,
			Vector<Short> f,
			Vector<Float> vt,
			Vector<Float> vn,
			FileOutputStream fOut,
			int[] textures,
			Vector<String> nameMaterial,
			Vector<Integer> facesMaterial,
			String nameObj,
			Vector<Material> mat,
			int iNumVertices) 
	{
		// The list is kept by reference, so the sign changes in buildVertexBuffer alter the
		// caller's Material objects.
		this.mat=mat;
		nameObject=new String(nameObj);
		this.nameMaterial.addAll(nameMaterial);
		this.facesMaterial.addAll(facesMaterial);

		this.fOut=fOut;
		this.vertice.addAll(v);
		this.faces.addAll(f);
		this.normale.addAll(vn);
		this.text.addAll(vt);
		iNumVertici=faces.size();		
		bIsObjFormat=false;
		this.textures=textures;
		buildVertexBuffer();

		// Set after the buffers are built; nothing in this class reads it.
		this.iNumVertices=iNumVertices;
	}

	/**
	 * OBJ form: f, n and t give, for each of the first iNumVer corners, its position, normal and
	 * texture coordinate index, so each must hold at least iNumVer entries.
	 */
	public MyMesh3D(
			Vector<Float> v,
			Vector<Float> vn,
			Vector<Float> vt,
			Vector<Short> f,
			Vector<Short> n,
			Vector<Short> t,
			int iNumVer,
			FileOutputStream fOut,
			int[] textures) 
	{
		this.textures=textures;
		this.fOut=fOut;
		iNumVertici=iNumVer;
		vertice.addAll(v);
		normale.addAll(vn);
		text.addAll(vt);
		faces.addAll(f);
		vtPointer.addAll(t);
		vnPointer.addAll(n);
		bIsObjFormat=true;

		buildVertexBuffer();
	}

	private void WriteLog(String csLog)
	{
		try 
		{
			fOut.write(csLog.getBytes());
			fOut.write('\r');
			fOut.flush();
		} 
		catch (IOException e) { }
	}

	/**
	 * Fills the 3DS normal buffer, which buildVertexBuffer allocates but leaves empty, using the
	 * same corner indices as the positions. It writes from the current position and rewinds only
	 * at the end, so it must run once per build or it writes past the buffer's faces.size()*3
	 * floats.
	 */
	public void BuildNormalBuf()
	{
		WriteLog("build normal buffer");
		for(int i=0;i<faces.size();i++)
		{
			float x=normale.get(faces.get(i)*3);
			float y=normale.get(faces.get(i)*3+1);
			float z=normale.get(faces.get(i)*3+2);
			normalBuffer.put(x);
			normalBuffer.put(y);					
			normalBuffer.put(z);
		}		
		((Buffer) normalBuffer).position(0);
	}

	/**
	 * Must run on the GL thread before draw is asked to texture, since draw binds this texture's
	 * id.
	 */
	public void loadTexture(String filename,GL10 gl)
	{		 
		// create a texture object
		myText=new MyTexture(textures);
		myText.load(filename, gl);

	}

	public void buildVertexBuffer()
	{
		if(this.bIsObjFormat==true)
		{
			// Four bytes per float and three floats per normal; for example 36 corners need 432
			// bytes.
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(vnPointer.size() * 4*3);
			byteBuf.order(ByteOrder.nativeOrder());
			normalBuffer = byteBuf.asFloatBuffer();


			// Each corner i copies the normal triple at vnPointer[i]*3, so a corner pointing at
			// normal 2 reads floats 6 to 8.
			for(int i=0;i<iNumVertici;i++)
			{
				float x=normale.get(vnPointer.get(i)*3);
				float y=normale.get(vnPointer.get(i)*3+1);
				float z=normale.get(vnPointer.get(i)*3+2);
				normalBuffer.put(x);
				normalBuffer.put(y);					
				normalBuffer.put(z);
			}


			((Buffer) normalBuffer).position(0);

			ByteBuffer verBuf=ByteBuffer.allocateDirect(faces.size() * 4*3);
			verBuf.order(ByteOrder.nativeOrder());
			vertexBufferAus=verBuf.asFloatBuffer();

			for(int i=0;i<iNumVertici;i++)
			{
				float x=vertice.get(faces.get(i)*3);
				float y=vertice.get(faces.get(i)*3+1);
				float z=vertice.get(faces.get(i)*3+2);
				vertexBufferAus.put(x);
				vertexBufferAus.put(y);					
				vertexBufferAus.put(z);
			}

			((Buffer) vertexBufferAus).rewind();

			// Texture coordinates are pairs, hence 4*2 bytes per corner.
			ByteBuffer tBuf = ByteBuffer.allocateDirect(vtPointer.size() * 4*2);
			tBuf.order(ByteOrder.nativeOrder());
			textBuffer = tBuf.asFloatBuffer();

			for(int i=0;i<iNumVertici;i++)
			{
				float u=text.get(vtPointer.get(i)*2);
				float v=text.get(vtPointer.get(i)*2+1);
				textBuffer.put(u);
				textBuffer.put(v);		
			}
			((Buffer) textBuffer).position(0);
		}
		else
		{
			ByteBuffer byteBuf = ByteBuffer.allocateDirect(faces.size() * 4*3);
			byteBuf.order(ByteOrder.nativeOrder());
			normalBuffer = byteBuf.asFloatBuffer();

			ByteBuffer tBuf = ByteBuffer.allocateDirect(faces.size() * 4*2);
			tBuf.order(ByteOrder.nativeOrder());
			textBuffer = tBuf.asFloatBuffer();

			// Without coordinates the buffer keeps the zeros a new direct buffer starts with.
			if(text.size()>0)
			{
				for(int i=0;i<iNumVertici;i++)
				{
					float u=text.get(faces.get(i)*2);
					float v=text.get(faces.get(i)*2+1);
					textBuffer.put(u);
					textBuffer.put(v);		
				}
			}
			((Buffer) textBuffer).position(0);

			ByteBuffer verBufAus=ByteBuffer.allocateDirect(faces.size() * 4*3);
			verBufAus.order(ByteOrder.nativeOrder());
			vertexBufferAus=verBufAus.asFloatBuffer();

			for(int i=0;i<iNumVertici;i++)
			{
				float x=vertice.get(faces.get(i)*3);
				float y=vertice.get(faces.get(i)*3+1);
				float z=vertice.get(faces.get(i)*3+2);
				vertexBufferAus.put(x);
				vertexBufferAus.put(y);					
				vertexBufferAus.put(z);
			}
			((Buffer) vertexBufferAus).position(0);

			//in questa parte infilo i colori
			if(nameMaterial.size()>0)
			{
				// Linear search: for each run name, the first material with that name supplies its
				// colour.
				for(int i=0;i<nameMaterial.size();i++)
				{
					for(int k=0;k<mat.size();k++)
					{
						Material matpart=mat.get(k);
						if(matpart.mMaterialName.equals(nameMaterial.get(i)))
						{
							// Negative components are flipped to their absolute value, so -0.4
							// becomes 0.4.
							if(matpart.red<0)
								matpart.red *=-1;
							if(matpart.green<0)
								matpart.green *=-1;
							if(matpart.blue<0)
								matpart.blue *=-1;
							this.vColor.add(matpart.red);
							this.vColor.add(matpart.green);
							this.vColor.add(matpart.blue);
							// The first material of that name gives the run its one colour.
							break;
						}
					}
					// A name that no material has is drawn grey, so the triples stay parallel to the runs.
					if(vColor.size()==i*3)
					{
						this.vColor.add(0.5f);
						this.vColor.add(0.5f);
						this.vColor.add(0.5f);
					}
				}
			}
		}


	}

	/**
	 * The third argument of glDrawArrays is a vertex count, not an end index, so iEnd is the
	 * number of corners drawn from iStart.
	 */
	void internalDraw(GL10 gl,int iStart,int iEnd)
	{
		// draw the triangles
		gl.glDrawArrays(GL10.GL_TRIANGLES, iStart, iEnd);
	}

	/**
	 * bText enables and binds the loaded texture; bLoadedText alone keeps texture coordinates
	 * active but leaves texture state as it is and skips the per-material colours.
	 */
	public void draw(GL10 gl,boolean bText,boolean bLoadedText)
	{
		if (bText == true)
		{
			// activate texturing
			gl.glEnable(GL10.GL_TEXTURE_2D);
			// myText is null until loadTexture has run.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, myText.GetTextureID());
		}
		else if(bLoadedText==false)
			gl.glDisable(GL10.GL_TEXTURE_2D);

		//abilito lo vertex confi gurato precedentemente
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		if(bText==true || bLoadedText==true)
		{
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		}
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

		gl.glNormalPointer(GL10.GL_FLOAT, 0, normalBuffer);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBufferAus);	

		if(bText==true || bLoadedText==true)
		{
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textBuffer );
		}
		// Material colours apply only to 3DS meshes drawn without a texture already loaded.
		if(this.bIsObjFormat==false && bLoadedText==false)
		{
			WriteLog("draw");
			if(this.facesMaterial.size()>0)
			{
				iTotalVertex=0;
				WriteLog("facesMaterial size = "+facesMaterial.size());
				WriteLog("vColor size = "+vColor.size());
				for(int i=0;i<facesMaterial.size();i++)
				{
					WriteLog("red = "+String.valueOf(vColor.get(i*3))+" green = "+String.valueOf(vColor.get(i*3+1))+ " blue = "+String.valueOf(vColor.get(i*3+2))); 
					gl.glColor4f(vColor.get(i*3),vColor.get(i*3+1),vColor.get(i*3+2),1.0f);
					// Runs are consecutive: with facesMaterial [4,2] the first call draws corners
					// 0 to 11 in the first colour and the second draws 12 to 17 in the second.
					internalDraw(gl,iTotalVertex,facesMaterial.get(i)*3);
					iTotalVertex+=facesMaterial.get(i)*3;
				}
			}
			else
			{
				  internalDraw(gl,0,iNumVertici);
			}
		}
		else
			internalDraw(gl,0,iNumVertici);

		// disable all states
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		// Client states are disabled under the same conditions they were enabled, so the next draw
		// starts with none left on.
		if(bText==true || bLoadedText==true)
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);	
	}
}
