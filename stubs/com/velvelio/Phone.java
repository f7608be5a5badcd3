package com.velvelio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the phone (Robolectric is the host): starts MainActivity, plays the user in the
 * file dialog and the GPU for the renderer, and prints what a person would see. Run as
 *   mvn -q test -Dtest=Phone -Dsdcard=DIR [-Dtap=ROWS] [-Dmenu=TITLES] [-Ddrag=DX,DY] [-Dpinch=in|out]
 * DIR stands for /sdcard. ROWS are the rows to tap, by their text, split by commas; a path such as
 * sub/cube.obj taps sub/ then cube.obj. With no ROWS the dialog is left with Back. TITLES are menu
 * items, split by commas, each chosen between two frames.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone
{
	/** Frames drawn so far; the calls of the last one start at lastFrame. */
	public int lastFrame;

	public final GLStandIn gpu = new GLStandIn();
	public MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
	public GLSurfaceView.Renderer renderer;

	/** The dialog MainActivity started, opened with START_PATH pointed at sdcard. */
	public FileDialog openDialog(String sdcard)
	{
		Intent intent = shadowOf(main).peekNextStartedActivityForResult().intent;
		intent.putExtra("START_PATH", sdcard);
		return Robolectric.buildActivity(FileDialog.class, intent).setup().get();
	}

	/** The text of each row the dialog lists. */
	public static List<Object> rows(FileDialog dialog)
	{
		List<Object> names = new ArrayList<Object>();
		ListAdapter rows = dialog.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			names.add(((Map<?, ?>) rows.getItem(i)).get("name"));
		return names;
	}

	/** Taps the row that shows text; false when no row does. */
	public static boolean tap(FileDialog dialog, String text)
	{
		int row = rows(dialog).indexOf(text);
		return row >= 0 && dialog.getListView().performItemClick(null, row, row);
	}

	/** Hands the dialog's result to MainActivity and, with a model, plays the GPU: create, change. */
	public void finishDialog(int resultCode, Intent result)
	{
		Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
		shadowOf(main).receiveResult(started, resultCode, result);
		if (!(view() instanceof GLSurfaceView))
			return;
		try
		{
			Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
			field.setAccessible(true);
			renderer = (GLSurfaceView.Renderer) field.get(view());
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		renderer.onSurfaceCreated(gpu.gl, null);
		renderer.onSurfaceChanged(gpu.gl, 480, 800);
	}

	public View view()
	{
		return ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	public List<String> frame()
	{
		lastFrame = gpu.calls.size();
		renderer.onDrawFrame(gpu.gl);
		return gpu.calls.subList(lastFrame, gpu.calls.size());
	}

	public void menu(String title)
	{
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(title))
				main.onOptionsItemSelected(item);
		}
	}

	public void drag(float dx, float dy)
	{
		touch(MotionEvent.ACTION_DOWN, 200, 400, 0);
		touch(MotionEvent.ACTION_MOVE, 200 + dx, 400 + dy, 0);
		touch(MotionEvent.ACTION_UP, 200 + dx, 400 + dy, 0);
	}

	/** Two fingers that close in (or spread) through three spans. */
	public void pinch(boolean in)
	{
		float[] spans = in ? new float[] { 700, 500, 300 } : new float[] { 300, 500, 700 };
		touch(MotionEvent.ACTION_DOWN, 400, 400, 0);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 400, spans[0]);
		touch(MotionEvent.ACTION_MOVE, 400, 400, spans[1]);
		touch(MotionEvent.ACTION_MOVE, 400, 400, spans[2]);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 400, 400, spans[2]);
		touch(MotionEvent.ACTION_UP, 400, 400, 0);
	}

	/** One finger at (x, y), or two a span apart about it when span is not 0. */
	private void touch(int action, float x, float y, float span)
	{
		int count = span == 0 ? 1 : 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x + (count == 1 ? 0 : (i - 0.5f) * span);
			at[i].y = y;
		}
		long now = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	public static String log() throws Exception
	{
		File file = new File(Environment.getExternalStorageDirectory(), "log/VelveLio.txt");
		return new String(Files.readAllBytes(file.toPath())).replace('\r', '\n');
	}

	@Test
	public void run() throws Exception
	{
		FileDialog dialog = openDialog(System.getProperty("sdcard"));
		show(dialog);
		String rows = System.getProperty("tap", "");
		for (String row : rows.split(","))
			for (String part : row.split("(?<=/)"))
				if (part.length() > 0)
				{
					System.out.println("tap " + part + (tap(dialog, part) ? "" : ": no such row"));
					show(dialog);
				}
		if (rows.length() > 0)
		{
			System.out.println("tap " + ((TextView) dialog.findViewById(R.id.fdButtonSelect)).getText());
			dialog.findViewById(R.id.fdButtonSelect).performClick();
			show(dialog);
		}
		else
			dialog.onBackPressed();
		if (!dialog.isFinishing())
		{
			System.out.println("the dialog stays open");
			return;
		}
		Intent result = shadowOf(dialog).getResultIntent();
		System.out.println(shadowOf(dialog).getResultCode() == Activity.RESULT_OK
				? "result: " + result.getExtras() : "result: cancelled");
		finishDialog(shadowOf(dialog).getResultCode(), result);
		if (renderer != null)
		{
			frame();
			for (String title : System.getProperty("menu", "").split(","))
				if (title.length() > 0)
				{
					System.out.println("menu " + title);
					menu(title);
					frame();
				}
			if (System.getProperty("drag") != null)
			{
				String[] d = System.getProperty("drag").split(",");
				drag(Float.parseFloat(d[0]), Float.parseFloat(d[1]));
				frame();
			}
			if (System.getProperty("pinch") != null)
			{
				pinch(System.getProperty("pinch").equals("in"));
				frame();
			}
			System.out.println("textures uploaded: " + GLStandIn.find(gpu.calls, "glTexImage2D"));
			List<String> last = frame();
			System.out.println("last frame:");
			for (String call : last)
				if (call.matches("gl(Rotatef|Scalef|Color4f|BindTexture|DrawArrays|Enable|Disable)\\(.*"))
					System.out.println("  " + call);
		}
		toasts();
		System.out.println("log:\n" + log());
	}

	private static void show(FileDialog dialog)
	{
		System.out.println(((TextView) dialog.findViewById(R.id.path)).getText());
		for (Object row : rows(dialog))
			System.out.println("  " + row);
		System.out.println("picked: " + ((TextView) dialog.findViewById(R.id.textViewFilename)).getText().toString().replace('\n', ' '));
		toasts();
	}

	private static int toastsShown;

	private static void toasts()
	{
		if (ShadowToast.shownToastCount() > toastsShown)
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		toastsShown = ShadowToast.shownToastCount();
	}
}
