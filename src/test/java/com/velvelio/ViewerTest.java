/*
 * Checks the viewer after a two-object 3DS model is loaded before each test. It covers the fps
 * text drawn with the font texture, the menu's light, open and exit items, rotation by drags in
 * each rotation mode, scaling by pinches, and the log written during the load. Phone delivers the
 * touches and menu choices and draws a frame, and the assertions read the GL calls that frame
 * recorded.
 */
package com.velvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	String model;
	Phone phone;

	@Before
	public void view() throws IOException
	{
		model = new File(folder.getRoot(), "two.3ds").getPath();
		Files.write(new File(model).toPath(), ModelTest.twoObjects());
		phone = ModelTest.view(model, "");
	}

	private List<String> rotations()
	{
		// Each frame rotates about Y, then Z, then X, so index 0 is Y, 1 is Z and 2 is X.
		return GLStandIn.find(phone.frame(), "glRotatef");
	}

	@Test
	public void drawsTheFpsTextOneQuadPerCharacterWithTheFontTexture()
	{
		List<String> frame = phone.frame();
		// Texture name 1, the first GLStandIn hands out, belongs to the font.
		assertEquals("glBindTexture(3553, 1)", GLStandIn.find(frame, "glBindTexture").get(0));
		// One triangle strip of four vertices is drawn per character, so "fps: 1" gives six.
		assertEquals("fps: 1".length(), GLStandIn.find(frame, "glDrawArrays(5, 0, 4)").size());
		// The font's bind and its 256 by 128 upload are the first of these calls, so the font is
		// loaded before any model texture.
		assertEquals(Arrays.asList("glBindTexture(3553, 1)", "glTexImage2D(3553, 0, 6408, 256, 128, 0, 6408, 5121, buffer)"),
				GLStandIn.find(phone.gpu.calls, "glBindTexture(3553, 1)", "glTexImage2D").subList(0, 2));
	}

	@Test
	public void menuTogglesLightAndOpensAndExits()
	{
		phone.menu("Light");
		// Each Light choice flips the setting: the next frame enables 2896, and the frame after
		// the second choice disables it.
		assertTrue(phone.frame().contains("glEnable(2896)"));
		phone.menu("Light");
		assertTrue(phone.frame().contains("glDisable(2896)"));

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.clearNextStartedActivities();
		phone.menu("Open");
		// The main looper's queued work is run before checking which activity was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(FileDialog.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

		assertFalse(phone.main.isFinishing());
		phone.menu("Exit");
		assertTrue(phone.main.isFinishing());
	}

	@Test
	public void dragsTurnTheModelAsTheRotationModeSays()
	{
		// The default mode ignores drags, so all three angles stay 0.
		phone.drag(0, 60);
		List<String> still = Arrays.asList("glRotatef(0.0, 0.0, 1.0, 0.0)", "glRotatef(0.0, 0.0, 0.0, 1.0)", "glRotatef(0.0, 1.0, 0.0, 0.0)");
		assertEquals(still, rotations());

		phone.menu("Rotate X");
		phone.drag(0, 60);
		// In a single-axis mode, a vertical drag of dy adds dy degrees to that axis, as 60, 30 and
		// -20 show.
		assertEquals("glRotatef(60.0, 1.0, 0.0, 0.0)", rotations().get(2));
		phone.menu("Rotate Y");
		phone.drag(0, 30);
		assertEquals("glRotatef(30.0, 0.0, 1.0, 0.0)", rotations().get(0));
		phone.menu("Rotate Z");
		phone.drag(0, -20);
		assertEquals("glRotatef(-20.0, 0.0, 0.0, 1.0)", rotations().get(1));
		// In Rotate Z a horizontal drag leaves the angle at -20.
		phone.drag(50, 0);
		assertEquals("glRotatef(-20.0, 0.0, 0.0, 1.0)", rotations().get(1));

		phone.menu("Free rotation");
		phone.drag(40, 0);
		// In free rotation a drag of (40, 0) takes X from 60 to 100, and a drag of (10, -30) takes
		// Z from -20 to -10.
		assertEquals("glRotatef(100.0, 1.0, 0.0, 0.0)", rotations().get(2));
		phone.drag(10, -30);
		assertEquals("glRotatef(-10.0, 0.0, 0.0, 1.0)", rotations().get(1));

		phone.menu("No rotation");
		List<String> before = rotations();
		phone.drag(0, 60);
		// No rotation keeps all three angles unchanged through a drag.
		assertEquals(before, rotations());
	}

	@Test
	public void aPinchStepsTheScaleOnce()
	{
		phone.pinch(true);
		// Closing the fingers multiplies the scale of 0.5 by 1.1 once, and the next frame still
		// shows 0.55, so the step is not repeated per frame.
		assertEquals("glScalef(0.55, 0.55, 0.55)", GLStandIn.find(phone.frame(), "glScalef").get(0));
		assertEquals("glScalef(0.55, 0.55, 0.55)", GLStandIn.find(phone.frame(), "glScalef").get(0));
		phone.pinch(false);
		phone.pinch(false);
		// The two spreads leave the scale at 0.55 / 1.1, worked out in float so its text matches
		// what glScalef recorded.
		float scale = 0.55f / 1.1f;
		assertEquals("glScalef(" + scale + ", " + scale + ", " + scale + ")", GLStandIn.find(phone.frame(), "glScalef").get(0));
	}

	@Test
	public void theLogHoldsTheModelLoad() throws Exception
	{
		String log = Phone.log();
		// Log lines end in \r, which Phone.log turns into \n, so each expected line is matched
		// with its end; the assertion message names any missing line.
		for (String line : new String[] { "get info to dialog", model, "nome oggetto: A", "nome oggetto: B", "r = 200 g = 10 b = 10",
				"fine parser", "file caricato con successo.", "init font ok", "font loaded: 256x128" })
			assertTrue(line, log.contains(line + "\n"));
	}
}
