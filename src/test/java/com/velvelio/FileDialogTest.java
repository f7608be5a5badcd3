/*
 * Drives FileDialog under Robolectric, from the launch MainActivity makes through listing, moving
 * between folders and selecting. Most tests lay out files in a temporary folder, which
 * Phone.openDialog passes as START_PATH. They tap rows by their text and then read the result
 * intent or the latest toast. One test loads a model through MainActivity instead, to see where
 * its log file goes when the external log folder cannot be made.
 */
package com.velvelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileDialogTest
{
	@Rule
	public TemporaryFolder sdcard = new TemporaryFolder();

	@Test
	public void startOpensTheFileDialogForAResult()
	{
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FileDialog.class.getName(), started.intent.getComponent().getClassName());
		// The dialog opens at /sdcard and is filtered to the two model endings and the two texture
		// endings.
		assertEquals("/sdcard", started.intent.getStringExtra("START_PATH"));
		// getBooleanExtra is given true as its default, so a false here shows the extra was put
		// and set to false.
		assertFalse(started.intent.getBooleanExtra("CAN_SELECT_DIR", true));
		assertFalse(started.intent.getBooleanExtra("CAN_SELECT_ONLY_TEX", true));
		assertArrayEquals(new String[] { "obj", "3ds", "jpg", "png" }, started.intent.getStringArrayExtra("FORMAT_FILTER"));

		// A cancelled dialog makes MainActivity finish.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertTrue(main.isFinishing());
	}

	@Test
	public void withoutWritableExternalStorageTheLogGoesToTheAppsFiles() throws Exception
	{
		// A plain file named log sits where the log folder would be in external storage, so that
		// folder cannot be made there.
		File log = new File(Environment.getExternalStorageDirectory(), "log");
		log.getParentFile().mkdirs();
		log.createNewFile();
		File model = sdcard.newFile("two.3ds");
		Files.write(model.toPath(), ModelTest.twoObjects());
		Phone phone = ModelTest.view(model.getPath(), "");
		String text = new String(Files.readAllBytes(new File(phone.main.getFilesDir(), "VelveLio.txt").toPath()));
		// MainActivity then writes VelveLio.txt in its own files folder, and the log starts with
		// the dialog line, a \r, then the chosen model's path.
		assertTrue(text.startsWith("get info to dialog\r" + model.getPath()));
	}

	@Test
	public void walksIntoAFolderAndBackAndReturnsTheModelAndTexture() throws IOException
	{
		File models = sdcard.newFolder("models");
		for (String name : new String[] { "ship.3DS", "ship.png", "notes.txt" })
			new File(models, name).createNewFile();
		FileDialog dialog = new Phone().openDialog(sdcard.getRoot().getPath());
		// The temporary root has a parent, so "../" leads the list, and the root holds only the
		// models folder.
		assertEquals(Arrays.asList("../", "models/"), Phone.rows(dialog));

		assertTrue(Phone.tap(dialog, "models/"));
		// notes.txt is not in the filter and is left out. The match ignores case, so ship.3DS is
		// listed, and sorting puts it before ship.png because '3' comes before 'p'.
		assertEquals(Arrays.asList("../", "ship.3DS", "ship.png"), Phone.rows(dialog));
		assertEquals("Location: " + models.getPath(), ((TextView) dialog.findViewById(R.id.path)).getText().toString());
		// The "../" row holds the parent path plus "/", so tapping it lists the root again.
		Phone.tap(dialog, "../");
		assertEquals(Arrays.asList("../", "models/"), Phone.rows(dialog));

		Phone.tap(dialog, "models/");
		Phone.tap(dialog, "ship.png");
		// The png is kept as the texture, and ship.3DS, whose lower-cased ending is .3ds, as the
		// model.
		Phone.tap(dialog, "ship.3DS");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertTrue(dialog.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(new File(models, "ship.3DS").getPath(), result.getStringExtra("RESULT_PATH_OBJ"));
		assertEquals(new File(models, "ship.png").getPath(), result.getStringExtra("RESULT_PATH_TEX"));
		// "0" marks that a model, not a texture alone, was returned.
		assertEquals("0", result.getStringExtra("IS_ONLY_TEXT"));
	}

	@Test
	public void selectWantsAModelUnlessATextureAloneIsAllowed() throws IOException
	{
		sdcard.newFile("ship.obj");
		sdcard.newFile("ship.jpg");
		FileDialog dialog = new Phone().openDialog(sdcard.getRoot().getPath());
		// Select is pressed with nothing picked, then with only a texture while
		// CAN_SELECT_ONLY_TEX is false. Each press shows the no_data toast, for a count of 2, and
		// the dialog stays open.
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		Phone.tap(dialog, "ship.jpg");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals(dialog.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(dialog.isFinishing());
		// Back without a selection leaves the result code at RESULT_CANCELED.
		dialog.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

		// A model alone gives an empty texture path.
		dialog = new Phone().openDialog(sdcard.getRoot().getPath());
		Phone.tap(dialog, "ship.obj");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		assertEquals("", shadowOf(dialog).getResultIntent().getStringExtra("RESULT_PATH_TEX"));

		// With a jpg-only filter and a texture alone allowed, the .obj is hidden, and the picked
		// jpg comes back as RESULT_PATH_OBJ with IS_ONLY_TEXT "1".
		Intent onlyTex = new Intent().putExtra("START_PATH", sdcard.getRoot().getPath())
				.putExtra("FORMAT_FILTER", new String[] { "jpg" }).putExtra("CAN_SELECT_ONLY_TEX", true);
		dialog = Robolectric.buildActivity(FileDialog.class, onlyTex).setup().get();
		assertEquals(Arrays.asList("../", "ship.jpg"), Phone.rows(dialog));
		Phone.tap(dialog, "ship.jpg");
		dialog.findViewById(R.id.fdButtonSelect).performClick();
		Intent result = shadowOf(dialog).getResultIntent();
		assertEquals(new File(sdcard.getRoot(), "ship.jpg").getPath(), result.getStringExtra("RESULT_PATH_OBJ"));
		assertEquals("1", result.getStringExtra("IS_ONLY_TEXT"));
	}

	@Test
	public void aFolderThatCannotBeReadLeavesTheList() throws IOException
	{
		File gone = sdcard.newFolder("gone");
		FileDialog dialog = new Phone().openDialog(sdcard.getRoot().getPath());
		// The folder is deleted after it was listed, so listFiles on it gives null when its row is
		// tapped.
		gone.delete();
		Phone.tap(dialog, "gone/");
		// The toast names the folder without its trailing slash, since new File drops it, and the
		// rows stay as they were.
		assertEquals(dialog.getString(R.string.cant_read_folder, gone.getPath()), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("../", "gone/"), Phone.rows(dialog));
	}
}
