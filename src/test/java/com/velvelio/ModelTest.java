/*
 * Builds 3DS files byte by byte, plus small OBJ and image files, in a temporary folder. It hands
 * each file to MainActivity as a dialog result and checks the GL calls of the frames drawn. chunk
 * nests its parts into sized chunks, and twoObjects, square, triangle and material compose a scene
 * of named materials and objects from them. modelCalls keeps only the colour, draw and texture
 * calls from the model's scale call on, so each test compares an exact sequence. Cut, broken,
 * plain and texture-less files are checked for what is still drawn, toasted or logged.
 */
package com.velvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ModelTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Object A: a square, one triangle Red and one Green; object B: one triangle Green. */
	static byte[] twoObjects(Object... redMap)
	{
		// Red's 0xA200 chunk carries redMap, which is empty by default, so a test can add the
		// chunk that names a texture file. B's group is Green with one face, index 0.
		return chunk(0x4D4D, chunk(0x3D3D, material("Red", 200, 10, 10, redMap), material("Green", 20, 100, 60),
				square("Red", "Green"), triangle("B", 2, chunk(0x4130, "Green", 1, 0))));
	}

	/** Object A: a square of two triangles, the first in material first and the second in second. */
	static byte[] square(String first, String second)
	{
		// Four corners of the unit square at z 0, then two faces (0, 1, 2) and (0, 2, 3), each
		// followed by a 0 short. Then two groups of one face each: face 0 in first and face 1 in
		// second.
		return chunk(0x4000, "A", chunk(0x4100,
				chunk(0x4110, 4, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 1f, 0f, 0f, 1f, 0f),
				chunk(0x4120, 2, 0, 1, 2, 0, 0, 2, 3, 0, chunk(0x4130, first, 1, 0), chunk(0x4130, second, 1, 1))));
	}

	/** An object of three vertices and one face on vertices 0, 1 and third, with its material group. */
	static byte[] triangle(String name, int third, byte[] group)
	{
		// A third index above 2 makes the face point past the three vertices, and an empty group
		// byte array gives an object with no material group.
		return chunk(0x4000, name, chunk(0x4100, chunk(0x4110, 3, 0f, 0f, 1f, 1f, 0f, 1f, 0f, 1f, 1f),
				chunk(0x4120, 1, 0, 1, third, 0, group)));
	}

	static byte[] material(String name, int r, int g, int b, Object... map)
	{
		// The colour is three bytes from 0 to 255; the casts keep the low 8 bits, so 200 is stored
		// as a single byte.
		return chunk(0xAFFF, chunk(0xA000, name),
				chunk(0xA020, chunk(0x0011, new byte[] { (byte) r, (byte) g, (byte) b })), chunk(0xA200, map));
	}

	/** A 3DS chunk: strings end in 0, Integers are shorts, all little endian. */
	static byte[] chunk(int id, Object... parts)
	{
		// Parts are gathered in a fixed 4096-byte buffer, so one chunk's content must fit in it.
		// Nested chunks arrive already finished as byte arrays.
		ByteBuffer data = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
		for (Object part : parts)
			if (part instanceof String)
				data.put(((String) part).getBytes()).put((byte) 0);
			else if (part instanceof Float)
				data.putFloat((Float) part);
			else if (part instanceof Integer)
				data.putShort(((Integer) part).shortValue());
			else
				data.put((byte[]) part);
		ByteBuffer chunk = ByteBuffer.allocate(data.position() + 6).order(ByteOrder.LITTLE_ENDIAN);
		// The header is a 2-byte id and a 4-byte length that counts the 6 header bytes too, so a
		// chunk with no parts is 6 bytes long with length 6.
		chunk.putShort((short) id).putInt(data.position() + 6).put(data.array(), 0, data.position());
		return chunk.array();
	}

	private String write(String name, byte[] data) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), data);
		return file.getPath();
	}

	private String image(String name, int width, int height) throws IOException
	{
		File file = new File(folder.getRoot(), name);
		// ImageIO takes the format name from the last three letters of the file name, so names
		// must end in jpg or png. The image is all black at the given size.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.length() - 3), file);
		return file.getPath();
	}

	/** MainActivity given a model and texture by the dialog, its renderer created and one frame drawn. */
	static Phone view(String model, String texture)
	{
		// A new Phone builds a new MainActivity, whose started dialog is then answered with
		// RESULT_OK and the two paths.
		Phone phone = new Phone();
		phone.finishDialog(Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH_OBJ", model)
				.putExtra("RESULT_PATH_TEX", texture).putExtra("IS_ONLY_TEXT", "0"));
		phone.frame();
		return phone;
	}

	private static List<String> modelCalls(Phone phone)
	{
		List<String> frame = phone.frame();
		// Takes the frame's calls from the first glScalef(0.5, 0.5, 0.5) on, the model's part at
		// the default scale. Without that call indexOf gives -1 and subList throws.
		return GLStandIn.find(frame.subList(frame.indexOf("glScalef(0.5, 0.5, 0.5)"), frame.size()),
				"glColor4f", "glDrawArrays", "glBindTexture", "glEnable(3553)", "glDisable(3553)");
	}

	private static String colour(int r, int g, int b)
	{
		// Each byte is divided by 255 in float and printed by Float.toString, as GLStandIn records
		// float arguments.
		return "glColor4f(" + r / 255.0f + ", " + g / 255.0f + ", " + b / 255.0f + ", 1.0)";
	}

	@Test
	public void draws3dsObjectsInTheirMaterialColours() throws IOException
	{
		Phone phone = view(write("two.3ds", twoObjects()), "");
		// 3553 is GL_TEXTURE_2D, as TexFont's binds show. Object A turns texturing off and draws
		// its Red and Green triangles from corners 0 and 3, three corners each; B draws its three
		// in Green.
		assertEquals(Arrays.asList("glDisable(3553)", colour(200, 10, 10), "glDrawArrays(4, 0, 3)",
				colour(20, 100, 60), "glDrawArrays(4, 3, 3)",
				"glDisable(3553)", colour(20, 100, 60), "glDrawArrays(4, 0, 3)"), modelCalls(phone));

		// A run takes the first material of its name, and grey when no material has it.
		phone = view(write("odd.3ds", chunk(0x4D4D, chunk(0x3D3D, material("Red", 200, 10, 10),
				material("Red", 1, 2, 3), square("Red", "Blue")))), "");
		assertEquals(Arrays.asList("glDisable(3553)", colour(200, 10, 10), "glDrawArrays(4, 0, 3)",
				"glColor4f(0.5, 0.5, 0.5, 1.0)", "glDrawArrays(4, 3, 3)"), modelCalls(phone));
	}

	@Test
	public void aCutBrokenOrPlainFileNeitherHangsNorCrashes() throws Exception
	{
		byte[] two = twoObjects();
		// ISO-8859-1 maps each byte to one char, so the index found is a byte offset. The copy
		// ends just after B's name, before its terminating 0.
		byte[] cut = Arrays.copyOf(two, new String(two, "ISO-8859-1").indexOf("B\0") + 1);
		// A is still drawn whole, and the cut-off B draws zero corners.
		assertEquals(Arrays.asList("glDisable(3553)", colour(200, 10, 10), "glDrawArrays(4, 0, 3)", colour(20, 100, 60),
				"glDrawArrays(4, 3, 3)", "glDisable(3553)", "glDrawArrays(4, 0, 0)"), modelCalls(view(write("cut.3ds", cut), "")));

		// Face index 7 points past three vertices, so nothing of the model is drawn and the
		// exception is written to the log.
		Phone phone = view(write("broken.3ds", chunk(0x4D4D, chunk(0x3D3D, triangle("C", 7, new byte[0])))), "");
		assertEquals(Arrays.asList(), modelCalls(phone));
		assertTrue(Phone.log().contains("Error: java.lang.ArrayIndexOutOfBoundsException"));

		// With no material group, the triangle is drawn without any colour call.
		phone = view(write("plain.3ds", chunk(0x4D4D, chunk(0x3D3D, triangle("C", 2, new byte[0])))), "");
		assertEquals(Arrays.asList("glDisable(3553)", "glDrawArrays(4, 0, 3)"), modelCalls(phone));
	}

	@Test
	public void a3dsTextureBesideTheModelIsLoadedAndAMissingOneIsToldOf() throws IOException
	{
		image("skin.jpg", 8, 4);
		// The texture's file name sits in Red's material chunk, and the file is looked for beside
		// the model file.
		Phone phone = view(write("skin.3ds", twoObjects(chunk(0xA300, "skin.jpg"))), "");
		// Index 1 is used because the font's 256 by 128 upload comes first; this one has the 8 by
		// 4 size of skin.jpg.
		assertEquals("glTexImage2D(3553, 0, 6408, 8, 4, 0, 6408, 5121, buffer)",
				GLStandIn.find(phone.gpu.calls, "glTexImage2D").get(1));
		// With a texture, name 2 is bound (the font took 1), A draws all six corners in one call,
		// and no colours are set.
		assertEquals(Arrays.asList("glEnable(3553)", "glBindTexture(3553, 2)", "glDrawArrays(4, 0, 6)",
				"glDrawArrays(4, 0, 3)"), modelCalls(phone));
		// A new GL context (as after a pause) gets the texture again.
		phone.renderer.onSurfaceCreated(phone.gpu.gl, null);
		// The texture is uploaded again under a later name from GLStandIn's counter, making four
		// uploads in all: font and texture, twice each.
		assertEquals("glBindTexture(3553, 13)", GLStandIn.find(modelCalls(phone), "glBindTexture").get(0));
		assertEquals(4, GLStandIn.find(phone.gpu.calls, "glTexImage2D").size());

		phone = view(write("bare.3ds", twoObjects(chunk(0xA300, "lost.jpg"))), "");
		// A missing texture is reported by a toast with its full path, only the font is uploaded,
		// and the material colours are used instead.
		assertEquals("File " + new File(folder.getRoot(), "lost.jpg").getPath() + " not found.",
				ShadowToast.getTextOfLatestToast());
		assertEquals(1, GLStandIn.find(phone.gpu.calls, "glTexImage2D").size());
		assertTrue(modelCalls(phone).contains(colour(200, 10, 10)));
	}

	@Test
	public void drawsAnObjQuadWithItsPngTexture() throws IOException
	{
		// The four-corner face is split into a fan of two triangles, drawn as six corners in one
		// call.
		String model = write("quad.obj", ("# quad\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\n"
				+ "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\nf 1/1/1 2/2/1 3/3/1 4/4/1\n").getBytes());
		Phone phone = view(model, image("quad.png", 16, 8));
		assertEquals("glTexImage2D(3553, 0, 6408, 16, 8, 0, 6408, 5121, buffer)",
				GLStandIn.find(phone.gpu.calls, "glTexImage2D").get(1));
		assertEquals(Arrays.asList("glEnable(3553)", "glBindTexture(3553, 2)", "glDrawArrays(4, 0, 6)"), modelCalls(phone));
	}

	@Test
	public void drawsAnObjWithoutTextureOrNormalsUntextured() throws IOException
	{
		// An upper-case .OBJ ending is still read as OBJ. With no vt or vn lines, the triangle is
		// drawn with texturing off, and name 2 is never bound.
		Phone phone = view(write("tri.OBJ", "v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3\n".getBytes()), "");
		assertEquals(Arrays.asList("glDisable(3553)", "glDrawArrays(4, 0, 3)"), modelCalls(phone));
		assertFalse(phone.gpu.calls.contains("glBindTexture(3553, 2)"));
	}
}
