/*
 * Parses a 3DS model file chunk by chunk from one stream, gathering the current object's vertices,
 * triangle indices, per-vertex normal sums, UV coordinates and material groups into shared
 * vectors. Each time a new object chunk starts, and once at the end, these are turned into a
 * MyMesh3D and the vectors are cleared. The constructor runs the whole parse, logging to fOut,
 * then resolves the texture name against the model's folder. draw() uploads that texture through
 * MyTexture on first use and then draws every mesh.
 */
package com.velvelio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class Parser3ds {
	public class CVector2 {
		float u, v;
		public CVector2(float u, float v) {
			this.u = u;
			this.v = v;
		}
	}
	// superchunk is 0x4d4d = 19789
	// 3D editor chunk is 0x3d3d = 15677
	private final static short SUPERCHUNK = 0x4D4D;
	/**
	 * Chunk ids are matched against currentId, which holds the id as an unsigned value 0..65535;
	 * ids of 0x8000 and above are declared int further down, since as a short they would be
	 * negative and never match.
	 */
	private final static short EDIT3DS = 0x3D3D;
	private final static short NEXTOBJECT = 0x4000;
	private final static short MEMBLOCK = 0x4100;
	private final static short VERTEXLIST = 0x4110;
	private final static short POINTLIST = 0x4120;
	private final static short MAPPINGCOORDINATES = 0x4140;
	private final static short MESHMATERIALGROUP = 0x4130;

	Vector<Short> faces = new Vector<Short>();
	Vector<CSVector3> vfaces = new Vector<CSVector3>();
	Vector<CVector2> vTex = new Vector<CVector2>();

	/**
	 * Compared with the first byte of a colour sub-chunk, i.e. the low byte of its id.
	 */
	private final static byte COLOR_RGB = 0x0010;
	private final static byte COLOR_TRU = 0x0011;
	private final static byte COLOR_TRUG = 0x0012;
	private final static byte COLOR_RGBG = 0x0013;

	private int currentId;

	private final static int MATNAME = 0xA000;
	private final static int MAT_DIFFUSE = 0xA020;
	private final static int MAT_TEXMAP = 0xA200;
	private final static int MAT_REFLMAP = 0xA220;
	private final static int MAT_MAPNAME = 0xA300;
	private final static int MATERIAL = 0xAFFF;

	/**
	 * r, g, b of the material being read, each 0..1; get(0..2) is read when that material is
	 * stored.
	 */
	Vector<Float> color = new Vector<Float>();
	public Vector<Material> mat = new Vector<Material>();

	Vector<Short> vtPointer = new Vector<Short>();

	Vector<Float> v = new Vector<Float>();
	Vector<Float> vn = new Vector<Float>();
	Vector<Float> vt = new Vector<Float>();

	Vector<MyMesh3D> vObject3D = new Vector<MyMesh3D>();
	Vector<CVector3> vertice = new Vector<CVector3>();

	/**
	 * Counts MATERIAL chunks; a material is stored when the next MATERIAL chunk, the next object
	 * or the end of file arrives.
	 */
	int iContMaterial = 0;

	int iContObject = 0;

	public ArrayList vertices = new ArrayList();
	public ArrayList normals = new ArrayList();
	public ArrayList textureCoords = new ArrayList();

	Vector<String> nameMaterial = new Vector<String>();
	Vector<Integer> facesMaterial = new Vector<Integer>();

	/**
	 * Set when the pending material is stored at an object switch or at the end, so that path
	 * stores it only once.
	 */
	boolean bAddLastMat = false;

	// Next offset of Objectchunk
	private int nextOffset = 0;
	// Last offset to calculate actual offset in chunk
	private int oldOffset = 0;

	boolean bIsLoadText = false;

	private String currentObjectName = null;
	private boolean endOfStream = false;

	String matName;

	int[] textures = new int[100];

	MyTexture myText;

	public String TextureName = new String("");

	public Parser3ds()
	{
		
	}
	
	/**
	 * Log lines go to fOut, so it is set before parsing starts.
	 */
	public Parser3ds(String filename, FileOutputStream fOut, int[] _textures) {
		
		try {
			this.fOut = fOut;
			textures = _textures;
			// Apre lo stream di dati del file 3ds
			load3DS(filename);
			
			if (TextureName.length() > 0)
			{
				//Pulisco il nome della texture
				String parent = new File(filename).getParent();
				// A name whose canonical path leaves the model's folder is cleared, so draw()
				// loads nothing; e.g. parent /sd/models with "../a.jpg" resolves to /sd/a.jpg and
				// becomes "".
				String newFileName = parent + "/" + TextureName;
				if (isInsideFolder(new File(String.valueOf(parent)), new File(newFileName))) {
					TextureName = newFileName;
				} else {
					TextureName = "";
				}
				WriteLog("Texture Name = " + TextureName);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  

	}

	private static boolean isInsideFolder(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps /sd/models2/x from passing as inside /sd/models.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Each message ends with a 0x0D byte; write errors are ignored, but fOut must not be null.
	 */
	private void WriteLog(String csLog) {
		try {
			fOut.write(csLog.getBytes());
			fOut.write(0x0D);
			fOut.flush();
		} catch (IOException e) {
		}
	}
	
	FileOutputStream fOut;
	
	/**
	 * If the texture file is missing, returns false without drawing and retries on the next call.
	 * The loop runs up to iContObject, so a file with no object chunk draws nothing.
	 */
	public boolean draw(GL10 gl) {

		if (TextureName.length() > 0 && !bIsLoadText) {
			int iRetText = myText.load(TextureName, gl);
			if (iRetText == -1) {
				WriteLog("Il file non esiste");
				return false;
			} else
				bIsLoadText = true;
		}

		// Se la texture e' stata caricata la bindo
		if (bIsLoadText) {
			gl.glEnable(GL10.GL_TEXTURE_2D);

			gl.glBindTexture(GL10.GL_TEXTURE_2D, myText.GetTextureID());
		}

		MyMesh3D part;
		for (int i = 0; i < iContObject; i++) {
			part = vObject3D.get(i);
			part.draw(gl, false, bIsLoadText);
		}

		return true;
	}

	/**
	 * The first header must be the 0x4D4D main chunk. After that, chunks are read until the stream
	 * ends. Any Throwable aborts with false and zero objects; otherwise the last object becomes a
	 * mesh and all normals are normalized.
	 */
	public boolean load3DS(String fileName) throws FileNotFoundException {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(
				fileName));

		/* read header of the file */
		try (in) {
			readHeader(in);
			if (currentId == SUPERCHUNK) {

				while (!endOfStream) // repeat until error or eof
				{
					// read next element if there is one
					readNext(in);
				}
			} else {
				WriteLog("Error: This is not a valid 3ds file.");
				return false;
			}
		} catch (Throwable e) {
			// A broken file gives no model, as a file that is not 3ds does.
			WriteLog("Error: " + e);
			iContObject = 0;
			return false;
		}

		// Needs color to hold r, g, b from a diffuse chunk.
		if (!bAddLastMat && iContMaterial != 0) {
			bAddLastMat = true;
			mat.add(new Material(matName, color.get(0), color.get(1), color
					.get(2)));
		}
		vObject3D.add(new MyMesh3D(v, faces, vt, vn, fOut, textures,
				nameMaterial, facesMaterial, currentObjectName, mat,
				numVertices));
		
		WriteLog("\tAggiunto un nuovo MyMesh3D con nome = " + currentObjectName + " e materials:");
		for (int i = 0; i < nameMaterial.size(); i++)
		{
			WriteLog("\t\t nome = " + nameMaterial.get(i) + " per " + facesMaterial.get(i) + " faccie");
		}
		
		/*
		 * Inoltre effettua il calcolo delle normali...
		 */
		CalculateNormals();
		vn.clear();
		nameMaterial.clear();
		facesMaterial.clear();

		WriteLog("fine parser");

		return true;
	}

	/* read a null-term C string, or up to the end of the stream */
	private String readString(InputStream in) throws IOException {
		int inByte;
		String result = new String();
		// Stops at a zero byte, which is consumed, or at end of stream; each byte maps to one
		// char.
		while ((inByte = in.read()) > 0) {
			result += (char) inByte;
		}
		return result;
	}

	/*
	 * little endian to big endian int read an int from a chunk from in
	 */

	private int readInt(InputStream in) throws IOException {
		int b1 = in.read();
		int b2 = in.read();
		int b3 = in.read();
		int b4 = in.read();
		// Little-endian: bytes 10 00 00 00 give 16.
		return b1 | (b2 << 8) | (b3 << 16) | (b4 << 24);
	}

	// little endian to big endian short
	// read a short form InputStream in
	private int readShort(InputStream in) throws IOException {
		int small = in.read();
		int big = in.read();
		return small | (big << 8);
	}

	private float readFloat(InputStream in) throws IOException {
		int b = readInt(in);
		float f = Float.intBitsToFloat(b);
		float fRet = f;
		// Any value whose Float.toString uses exponent notation becomes 0, i.e. magnitudes below
		// 0.001 or from 1e7 up; e.g. 1.0E-5 and 1.2345678E7 both give 0.
		if (Float.toString(f).contains("E"))
			fRet = 0.f;
		return fRet;
	}

	// read header & return amount of bytes read (=6)
	private int readHeader(InputStream in) throws IOException {
		oldOffset = nextOffset;
		currentId = readShort(in);
		nextOffset = readInt(in);
		// readShort only goes negative when a byte read hits end of stream, so this marks the end.
		endOfStream = currentId < 0;
		return 6;
	}

	/**
	 * Handled chunks read only their own leading fields and skip nothing, so their sub-chunks come
	 * up as the next headers; any unknown id is skipped whole by length.
	 */
	private void readNext(InputStream in) throws IOException {
		readHeader(in);
		if (currentId == EDIT3DS) {
			// not skipped: what follows the header is read as the next chunks
		} else if (currentId == NEXTOBJECT) {
			// The first object has nothing to flush; each later object chunk saves the previous
			// object's data first.
			if (iContObject != 0) {
				if (!bAddLastMat && iContMaterial != 0) {
					bAddLastMat = true;
					mat.add(new Material(matName, color.get(0), color.get(1),
							color.get(2)));
				}

				WriteLog("Add new part of model: " + currentObjectName);
				WriteLog( "v size = " + v.size());
				WriteLog( "vn size = " + vn.size());
				WriteLog( "vt size = " + vt.size());
				WriteLog("faces size = " + faces.size());
				WriteLog("material name = " + nameMaterial ); 
				WriteLog("v size = " + v.size()); 
				
				vObject3D
						.add(new MyMesh3D(v, faces, vt, vn, fOut, textures,
								nameMaterial, facesMaterial, currentObjectName,
								mat, numVertices));
				
								
				WriteLog("\tAggiunto un nuovo MyMesh3D con nome = " + currentObjectName + " e materials:");
				for (int i = 0; i < nameMaterial.size(); i++)
				{
					WriteLog("\t\t nome = " + nameMaterial.get(i) + " per " + facesMaterial.get(i) + " faccie");
				}


				v.clear();
				vt.clear();
				faces.clear();
				vn.clear();
				// A material stored after this needs a fresh diffuse chunk, since its colour is
				// gone.
				color.clear();
				vtPointer.clear();
				nameMaterial.clear();
				facesMaterial.clear();
			}
			iContObject++;
			currentObjectName = readString(in);
			WriteLog("nome oggetto: " + currentObjectName);
		}
		else if (currentId == MATERIAL) {
			// The material being read stays pending in matName and color; it is stored only when
			// the next one starts.
			if (iContMaterial != 0) {
				WriteLog("");
				mat.add(new Material(matName, color.get(0), color.get(1), color
						.get(2)));
				color.clear();
			}
			iContMaterial++;
		}
		else if (currentId == MATNAME) {
			matName = readString(in);
			WriteLog("nome material: " +  matName);

		} else if (currentId == MAT_DIFFUSE) {
			WriteLog("\tcolore del material:");
			ReadColorChunk(in);
		} else if (currentId == MAT_TEXMAP) {

		} else if (currentId == MAT_REFLMAP) {

		} else if (currentId == MAT_MAPNAME) {
			// Only one texture name is kept, the last one read, and a new MyTexture restarts slot
			// use at index 1 of the shared array.
			TextureName = readString(in);
			WriteLog("\til file delle texture esiste = " + TextureName
					+ " (NOTA)ma non e' ancora implmentata la funzione");
			myText = new MyTexture(textures);
		} else if (currentId == MAPPINGCOORDINATES) {
			WriteLog("\t\tlettura lista coordinate per la texture, (NOTA)da capire cosa indica se non ho texure nel file 3ds" );
			readMappingCoordinates(in);
		} else if (currentId == MEMBLOCK) {
			WriteLog("\tdati del mesh dell'oggetto:");
		} else if (currentId == VERTEXLIST) {
			WriteLog("\t\tlettura lista vertici del mesh");
			readVertexList(in);
		} else if (currentId == POINTLIST) {
			WriteLog("\t\tlettura lista indici del mesh...");
			readPointList(in);
		} else if (currentId == MESHMATERIALGROUP) {
			
			String nameObjectMaterial = readString(in);

			// The per-face indices that follow are read and discarded; only the group name and
			// face count are kept, and groups with a count of zero are not recorded.
			int iNum = readShort(in);
			if (iNum != 0) {
				nameMaterial.add( nameObjectMaterial);
				facesMaterial.add(iNum);
				WriteLog("\t\tnome material del mesh: " + nameObjectMaterial + " numero di mesh: " +  iNum );
			}
			for (int i = 0; i < iNum; i++) {
				readShort(in);
			}
			WriteLog("fine material del mesh");
		} else {

			skip(in);
		}

	}

	// skip chunk
	private int skip(InputStream in) throws IOException, OutOfMemoryError {
		int i = 0;
		// Skips the body, e.g. 14 bytes for a chunk of length 20, stopping early at end of stream;
		// a length under 6 skips nothing.
		for (i = 0; i < (nextOffset - 6); i++) {
			if (endOfStream)
				return i;
			endOfStream = in.read() < 0;
		}
		return i;
	}

	private void FloatColorChunkProcessor(byte[] c) {
		WriteLog("float per colore, da gestire");
	}

	private void IntColorChunkProcessor(byte[] c) {
		// c holds the colour sub-chunk's 6-byte header followed by its three bytes, so r, g and b
		// sit at 6..8; e.g. 255,128,0 gives 1.0, about 0.502 and 0.0.
		int r = c[6] & 0xFF;
		int g = c[7] & 0xFF;
		int b = c[8] & 0xFF;

		if (r < 0)
			r *= -1;
		if (g < 0)
			g *= -1;
		if (b < 0)
			b *= -1;

		color.add(r / 255.0f);
		color.add(g / 255.0f);
		color.add(b / 255.0f);
		WriteLog("r = " + r + " g = " + g +" b = " + b);

	}

	private void ReadColorChunk(InputStream in) throws IOException {
		// Reads the colour sub-chunk's 6-byte header plus three bytes; the float branches only log
		// and add nothing to color.
		byte[] c = new byte[9];
		in.read(c);
		
		int iType = c[0];
		
		switch (iType) {
		case COLOR_RGB: {
			// A rgb float color chunk
			WriteLog("A rgb float color chunk");
			FloatColorChunkProcessor(c);
		}
			break;
		case COLOR_TRU: {
			// A rgb int color chunk
			WriteLog("A rgb int color chunk");
			IntColorChunkProcessor(c);
		}
			break;
		case COLOR_TRUG: {
			// A rgb gamma corrected int color chunk
			WriteLog("A rgb gamma corrected int color chunk");
			IntColorChunkProcessor(c);
		}
			break;
		case COLOR_RGBG: {
			// A rgb gamma corrected float color chunk
			WriteLog("A rgb gamma corrected float color chunk");
			FloatColorChunkProcessor(c);
		}
			break;
		default: {
			WriteLog("default");
			IntColorChunkProcessor(c);
			break;
		}
		}
	}

	int numVertices;
	private void readVertexList(InputStream in) throws IOException {

		// Three zeroes are added to vn for each vertex, so triangle normals can be summed into it
		// by vertex index.
		numVertices = readShort(in);
		WriteLog("\t\t\tNumero di vertici: " +  numVertices);

		for (int j = 0; j < numVertices * 3; j++) {
			vn.add(0f);
		}

		for (int i = 0; i < numVertices; i++) {
			float x = readFloat(in);

			float y = readFloat(in);
			float z = readFloat(in);

			// Swaps axes from (x, y, z) to (x, z, -y); e.g. (1,2,3) is stored as (1,3,-2).
			float tmpy = y;
			y = z;
			z = -tmpy;

			vertice.add(new CVector3(x, y, z));

			v.add(x);
			v.add(y);
			v.add(z);
		}

	}


	private void readPointList(InputStream in) throws IOException {
		int triangles = readShort(in);
		WriteLog("\t\t\tNumero di triangoli(indici): " + triangles);
		short[] vertexIDs;

		// Each triangle is three 16-bit vertex indices followed by a flags word.
		for (int i = 0; i < triangles * 3; i += 3) {
			vertexIDs = new short[] { (short) readShort(in),
					(short) readShort(in), (short) readShort(in) };

			readShort(in); // face flags
			faces.add(vertexIDs[0]);
			faces.add(vertexIDs[1]);
			faces.add(vertexIDs[2]);
			
			CVector3 n = new CVector3(), v1 = new CVector3(), v2 = new CVector3(), v3 = new CVector3();

			v1.x = v.get((vertexIDs[0] * 3));
			// y is negated on read-back, so a stored (1,3,-2) enters the normal maths as
			// (1,-3,-2).
			v1.y = -v.get((vertexIDs[0] * 3) + 1);
			v1.z = v.get((vertexIDs[0] * 3) + 2);
			v2.x = v.get((vertexIDs[1] * 3));
			v2.y = -v.get((vertexIDs[1] * 3) + 1);

			v2.z = v.get((vertexIDs[1] * 3) + 2);

			v3.x = v.get((vertexIDs[2] * 3));
			v3.y = -v.get((vertexIDs[2] * 3) + 1);

			v3.z = v.get((vertexIDs[2] * 3) + 2);

			float[] u = new float[3];
			float[] va = new float[3];

			u[0] = v2.x - v3.x;
			u[1] = v2.y - v3.y;
			u[2] = v2.z - v3.z;

			va[0] = v2.x - v1.x;
			va[1] = v2.y - v1.y;
			va[2] = v2.z - v1.z;

			// Cross product of (v2-v3) and (v2-v1), left unnormalized so that larger triangles
			// weigh more in the sum; e.g. v1=(0,0,0), v2=(1,0,0), v3=(0,1,0) gives (0,0,1).
			n.x = u[1] * va[2] - u[2] * va[1];
			n.y = u[2] * va[0] - u[0] * va[2];
			n.z = u[0] * va[1] - u[1] * va[0];

			vn.set((vertexIDs[0] * 3 + 0), vn
					.get((vertexIDs[0] * 3 + 0)) + n.x);
			vn.set((vertexIDs[0] * 3 + 1), vn
					.get((vertexIDs[0] * 3 + 1)) + n.y);
			vn.set((vertexIDs[0] * 3 + 2),
					vn.get((vertexIDs[0] * 3 + 2)) + n.z);

			vn.set((vertexIDs[1] * 3 + 0),
					vn.get((vertexIDs[1] * 3 + 0)) + n.x);
			vn.set((vertexIDs[1] * 3 + 1),
					vn.get((vertexIDs[1] * 3 + 1)) + n.y);
			vn.set((vertexIDs[1] * 3 + 2),
					vn.get((vertexIDs[1] * 3 + 2)) + n.z);

			vn.set((vertexIDs[2] * 3 + 0),
					vn.get((vertexIDs[2] * 3 + 0)) + n.x);
			vn.set((vertexIDs[2] * 3 + 1),
					vn.get((vertexIDs[2] * 3 + 1)) + n.y);
			vn.set((vertexIDs[2] * 3 + 2),
					vn.get((vertexIDs[2] * 3 + 2)) + n.z);

			vfaces.add(new CSVector3(vertexIDs[0], vertexIDs[1], vertexIDs[2]));

		}
	}

	private void readMappingCoordinates(InputStream in) throws IOException {
		// Anz. Koord. lesen
		int numVertices = readShort(in);
		WriteLog("\t\t\tNumero di cordinate delle texture: " +  numVertices);

		for (int i = 0; i < numVertices; i++) {
			// Each entry is a u, v float pair.
			float[] uvw = { readFloat(in), readFloat(in), 0 }; // u,v,w

			vt.add(uvw[0]);
			// v is flipped as 1-v, e.g. 0.25 becomes 0.75; vTex keeps the unflipped pair.
			vt.add(1 - uvw[1]);

			vTex.add(new CVector2(uvw[0], uvw[1]));
		}
	}

	private void CalculateNormals() {
		for (int i = 0; i < vObject3D.size(); i++) {

			
			// Walks the first iNumVertici entries of the mesh's index list and normalizes the
			// normal of the vertex each entry names; a vertex named again stays unchanged, since a
			// unit vector normalizes to itself.
			for (int g = 0; g < vObject3D.get(i).iNumVertici; g++) {
				CVector3 unit = new CVector3();

					unit.x = vObject3D.get(i).normale
							.get(vObject3D.get(i).faces.get(g) * 3);
					unit.y = vObject3D.get(i).normale
							.get(vObject3D.get(i).faces.get(g) * 3 + 1);
					unit.z = vObject3D.get(i).normale
							.get(vObject3D.get(i).faces.get(g) * 3 + 2);
				float length =(float) Math.sqrt(unit.x * unit.x + unit.y
						* unit.y + unit.z * unit.z);

				// Before normalizing, check if length is not
				// equal to
				// zero to avoid division by zero
				if (length == 0.0f)
					length = 1.0f;
				unit.x /= length;
				unit.y /= length;
				unit.z /= length;

				vObject3D.get(i).normale.set(vObject3D.get(i).faces
						.get(g) * 3, unit.x);
				vObject3D.get(i).normale.set((vObject3D.get(i).faces
						.get(g) * 3 + 1), unit.y);
				vObject3D.get(i).normale.set((vObject3D.get(i).faces
						.get(g) * 3 + 2), unit.z);

			}

			
			// Runs only after this mesh's normals have all been normalized.
			vObject3D.get(i).BuildNormalBuf();
			}

	}
	


}
