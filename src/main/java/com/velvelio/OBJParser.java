package com.velvelio;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Reads the v, vt, vn and f lines of an OBJ file into one MyMesh3D in its OBJ form, and loads the
 * texture picked beside it through MyMesh3D.loadTexture.
 */
public class OBJParser
{
	FileOutputStream fOut;
	int[] textures;
	MyMesh3D mesh;
	boolean bIsLoadText=false;

	Vector<Float> v=new Vector<Float>();
	Vector<Float> vn=new Vector<Float>();
	Vector<Float> vt=new Vector<Float>();
	/**
	 * Zero-based v, vn and vt indices, one per corner of each triangle.
	 */
	Vector<Short> faces=new Vector<Short>();
	Vector<Short> vnPointer=new Vector<Short>();
	Vector<Short> vtPointer=new Vector<Short>();

	public OBJParser(FileOutputStream fOut, int[] textures)
	{
		this.fOut=fOut;
		this.textures=textures;
	}

	public void parseOBJ(String fileObj, String fileTex, GL10 gl)
	{
		try(BufferedReader in=new BufferedReader(new FileReader(fileObj)))
		{
			String line;
			while((line=in.readLine())!=null)
			{
				String[] tokens=line.trim().split("\\s+");
				if(tokens[0].equals("v") || tokens[0].equals("vn"))
				{
					Vector<Float> list=tokens[0].equals("v") ? v : vn;
					for(int i=1;i<4;i++)
						list.add(Float.parseFloat(tokens[i]));
				}
				else if(tokens[0].equals("vt"))
				{
					// Images are uploaded top row first, so v is flipped as Parser3ds does.
					vt.add(Float.parseFloat(tokens[1]));
					vt.add(1-Float.parseFloat(tokens[2]));
				}
				else if(tokens[0].equals("f"))
				{
					// A face of more than three corners is split into a fan: (1, i, i+1).
					for(int i=2;i+1<tokens.length;i++)
					{
						addCorner(tokens[1]);
						addCorner(tokens[i]);
						addCorner(tokens[i+1]);
					}
				}
			}
		}
		catch(IOException e)
		{
			WriteLog("OBJ file not read: "+fileObj);
		}

		// Corners without a vt or vn index point at entry 0, which must then exist.
		if(vt.isEmpty())
		{
			vt.add(0f);
			vt.add(0f);
		}
		if(vn.isEmpty())
		{
			vn.add(0f);
			vn.add(0f);
			vn.add(0f);
		}
		WriteLog("OBJ "+fileObj+": v size = "+v.size()/3+" corners = "+faces.size());

		mesh=new MyMesh3D(v, vn, vt, faces, vnPointer, vtPointer, faces.size(), fOut, textures);
		if(fileTex.length()>0)
		{
			WriteLog("OBJ texture: "+fileTex);
			mesh.loadTexture(fileTex, gl);
			bIsLoadText=true;
		}
	}

	/**
	 * One corner "v", "v/vt", "v//vn" or "v/vt/vn", with the file's 1-based indices.
	 */
	private void addCorner(String corner)
	{
		String[] index=corner.split("/");
		faces.add((short)(Integer.parseInt(index[0])-1));
		vtPointer.add(index.length>1 && index[1].length()>0 ? (short)(Integer.parseInt(index[1])-1) : 0);
		vnPointer.add(index.length>2 ? (short)(Integer.parseInt(index[2])-1) : 0);
	}

	public void draw(GL10 gl)
	{
		mesh.draw(gl, bIsLoadText, false);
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
}
