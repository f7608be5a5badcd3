package com.velvelio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Environment;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Opens the file dialog as soon as it is created and builds the GL view only once a model path
 * comes back, so the view and renderer stay null until then.
 */
public class MainActivity extends Activity {

	private GLSurfaceView glView; // Use GLSurfaceView
	private MyGLRenderer render;  // Custom GL Renderer
	GestureDetector mRotateDetector;
	ScaleGestureDetector mScaleDetector;
	/**
	 * Shared texture-name table. onSurfaceCreated fills slots 0-9, gives slot 0 to the fps font,
	 * and passes the same array to the parsers.
	 */
	int[] textures = new int[100];
	int iIndText=1;
	boolean bIsLoadObj=false;
	FileOutputStream fOut;
	SensorManager mSensorManager;
	/**
	 * Only the sign matters. ScaleListener sets it and drawPlaying applies one zoom step, then
	 * resets it to 0.
	 */
	volatile float mScaleFactor=0f;
	volatile float mRotateAsseX=0;
	volatile float mRotateAsseY=0;
	volatile float mRotateAsseZ=0;
	/**
	 * Rotation mode from the menu: -1 none, 0 X, 1 Y, 2 Z, 3 free.
	 */
	int iRotateCtrl=-1;
	volatile boolean bIsLightEnable=false;
	/**
	 * Cleared by the menu so the next frame applies GL_LIGHTING once. GL calls must happen on the
	 * render thread, not in the menu handler.
	 */
	volatile boolean bIsLightProcess=false;

	float mPreviousX;
	float mPreviousY;
	float startX,startY;

	String sOnlyTex=new String();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//activate log
		File folder = new File(Environment.getExternalStorageDirectory() + 
				File.separator + "log");

		if(!folder.exists()){
			folder.mkdirs();   
		}

		File file = new File(folder, "VelveLio.txt");
		try 
		{
			fOut = new FileOutputStream(file);
		} 
		catch (FileNotFoundException e) 
		{
			// External storage can't be written: the log goes to the app's own files instead.
			try 
			{
				fOut = openFileOutput("VelveLio.txt", MODE_PRIVATE);
			} 
			catch (FileNotFoundException e1) { }
		}

		OpenFileDialog(false);
	}

	public void OpenFileDialog(boolean bIsOnlyTex)
	{
		Intent intent = new Intent(this, FileDialog.class);
		intent.putExtra("START_PATH", "/sdcard");
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("CAN_SELECT_ONLY_TEX", bIsOnlyTex);

		intent.putExtra("FORMAT_FILTER", new String[] { "obj", "3ds", "jpg", "png" });

		// The result comes back in onActivityResult, which does not look at the request code.
		startActivityForResult(intent, 1);    
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.layout.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_open:
			// Runs onCreate again, which reopens the file dialog for a new model.
			this.recreate();
			return true;
		case R.id.menu_light:
			bIsLightEnable=!bIsLightEnable;
			bIsLightProcess=false;
			return true;
		case R.id.menu_rotatex:
			iRotateCtrl=0;
			return true;  
		case R.id.menu_rotatey:
			iRotateCtrl=1;
			return true;    
		case R.id.menu_rotatez:
			iRotateCtrl=2;
			return true;          
		case R.id.menu_norotate:
			iRotateCtrl=-1;
			return true;     
		case R.id.menu_freerotate:
			iRotateCtrl=3;
			return true;
		case R.id.menu_exit:
			onBackPressed();     
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public synchronized void onActivityResult(final int requestCode,
			int resultCode, final Intent data) 
			{
		if (resultCode == Activity.RESULT_OK)
		{
			// "1" means only a texture was picked; its path is kept in sOnlyTex and no view is
			// built.
			if(data.getStringExtra("IS_ONLY_TEXT").equals("1"))
			sOnlyTex=data.getStringExtra("RESULT_PATH_OBJ");
			else
			{
				// Set before glView exists; onPause and onResume use this flag to skip the view
				// while it is still null.
				bIsLoadObj=true;
				WriteLog("get info to dialog");

				String filePathObj = data.getStringExtra("RESULT_PATH_OBJ");
				WriteLog(filePathObj);
				String filePathTex = data.getStringExtra("RESULT_PATH_TEX");
				WriteLog(filePathTex);

				// Create a GLSurfaceView instance and set it
				mScaleDetector = new ScaleGestureDetector(this, new ScaleListener());
				mRotateDetector = new GestureDetector(this, new RotateListener());

				glView = new GLSurfaceView(this);	
				// A 3DS file is parsed here on the UI thread. An OBJ file is parsed later in
				// onSurfaceCreated, where a GL context exists.
				render =new MyGLRenderer(this,filePathObj,filePathTex);
				//set custom Renderer
				glView.setRenderer(render);
				setContentView(glView);
				//gestisco i tocchi
				glView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						render.onMyTouch(event);
						return true;
					}
				});


			}
		}
		else finish();
			}

	@Override
	protected void onPause() 
	{
		super.onPause();

		if(bIsLoadObj)
			glView.onPause();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		CloseLog();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();

		if(bIsLoadObj)
			glView.onResume();
	}

	public void CloseGame()
	{
		finish();
	}

	private class MyGLRenderer implements GLSurfaceView.Renderer
	{
		Parser3ds m3ds;
		OBJParser mObj;
		Context context;
		String mFileNameObj;
		String mFileNameTex;
		int w,h;
		//fps counter
		TexFont fps;
		long lTimer;
		int iContFps=0;
		int iFps=0;
		float startX=0,startY=0;
		public float mMoveX;
		public float mMoveY;
		float fAccX=-1000,fAccY=-1000,fAccZ=-1000;
		int bEventJump=0;
		boolean bEventLeft=false,bEventRight=false;
		boolean bIsDoubleJump=false;
		double fSensibleAcc=1.5;
		boolean bUpTouch=false;
		//create all the arrays
		ArrayList<Float> levelPosArray = new ArrayList<Float>();
		ArrayList<Integer> levelTypeArray = new ArrayList<Integer>();
		ArrayList<Vector3> dimEnemyArray= new ArrayList<Vector3>();
		ArrayList<Vector3> posEnemyArray= new ArrayList<Vector3>();

		//dichiarazione variabili luci
		private float lightAmbient[]  = new float[]{ 0.5f, 0.5f, 0.5f, 1.0f };
		private float lightDiffuse[]   = new float[]{ 0.5f, 0.5f, 0.5f, 1.0f };
		private float lightPosition[] = new float[]{ 0.0f, 10.0f, 0.0f, 1.0f };

		String sFps=new String("fps: 1");

		Vector3 dimPlayer=new Vector3();
		float angle=0;
		float fScale=0.5f;

		float fFactor=1.1f;
		boolean bIsObjFile=false;

		public MyGLRenderer(Context context, String fileNameObj, String fileNameTex)
		{
			this.context=context;
			mFileNameObj=fileNameObj;
			mFileNameTex=fileNameTex;
			// Any path containing ".obj" in any case counts as OBJ; everything else is parsed as
			// 3DS.
			if(mFileNameObj.toLowerCase().contains(".obj"))
			{
				bIsObjFile=true;
			}

			if(bIsObjFile==false)
			{
				//load 3ds file
				m3ds=new Parser3ds(mFileNameObj,fOut,textures);
				if(m3ds.TextureName.length()>0)
				{
					File f =new File(m3ds.TextureName);

					// A texture file that is not there gets a toast, and its name is cleared to an
					// empty string.
					if(!f.exists())
					{
						String csMsg=new String("File "+m3ds.TextureName+" not found.");
						Toast.makeText(context, csMsg, Toast.LENGTH_LONG).show();
						m3ds.TextureName="";
					}
				}
			}

			WriteLog("file caricato con successo.");

		}

		public boolean onMyTouch(MotionEvent ev)
		{
			WriteLog("touch event");
			mScaleDetector.onTouchEvent(ev);

			mRotateDetector.onTouchEvent(ev);
			return true;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height)
		{	
			// Keeps the aspect ratio finite. For example, 1080x1920 gives 0.5625.
			if (height==0) height=1;				//avoid a divide by zero error
			gl.glViewport(0, 0, width, height);		//reset the viewport
			gl.glMatrixMode(GL10.GL_PROJECTION);
			gl.glLoadIdentity();
			// 60 degree vertical field of view; geometry is clipped outside 0.5 to 100 units from
			// the camera.
			GLU.gluPerspective(gl, 60.0f, (float) width / (float) height, 0.5f, 100.0f);
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// Must run before the font is created, because the font takes textures[0].
			gl.glGenTextures(10,textures,0);
			// A new context holds none of the old textures, so the 3DS texture is loaded again.
			if(!bIsObjFile)
				m3ds.bIsLoadText=false;
			lTimer=System.currentTimeMillis();
			fps=new TexFont(context,gl,fOut,textures[0]);

			WriteLog("init font ok");
			try {
				fps.LoadFontAlt(gl);
			} catch (IOException e) {}


			if(bIsObjFile)
			{
				mObj=new OBJParser(fOut,textures);
				// Gets gl because texture upload needs the live context.
				mObj.parseOBJ(mFileNameObj,mFileNameTex,gl);
			}


			//attivo la texture
			gl.glEnable(GL10.GL_TEXTURE_2D);	
			//inizializzo  le luci
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, lightAmbient, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, lightDiffuse, 0);
			gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, lightPosition, 0);
			gl.glEnable(GL10.GL_LIGHT1);

			// Enable lighting
			gl.glEnable(GL10.GL_LIGHTING);

			gl.glEnable(GL10.GL_COLOR_MATERIAL );

			// Enable smooth shading of color. "Disabling" which means "flat" colors so if you were to set one face to one color, one edge to another, then the face would be the color you last set, and the edge would be the other color.
			gl.glShadeModel(GL10.GL_SMOOTH);
			// Set the background color to white and opaque. This the color the color of the game, if you do not draw any bitmaps over it
			gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
			gl.glClearDepthf(1.0f);
			// The type of depth testing to do. The default setting is GL_LESS. This means that if the depth of a pixel being drawn is less than the depth of an existing pixel, then the new pixel will be drawn.  Otherwise it is discarded. For this testing, if the same value is to be written to the depth buffer, then the test fails. You can force this test to pass by changing the setting to GL_ALWAYS.
			gl.glEnable(GL10.GL_DEPTH_TEST);
			// LEQUAL lets a pixel at the same depth pass. Redrawn or coplanar geometry is not
			// dropped.
			gl.glDepthFunc(GL10.GL_LEQUAL);
			// Set really nice perspective calculations to use the best quality. This sets up the quality for the perspective rendering and tells it to ask for the best possibility to use for perspective drawing.  Instead of GL_NICEST, you can use GL_FASTEST, which tells OpenGL to use the fastest format, or GL_DONT_CARE, which tells the video driver to use it's own calculations.
			gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT,GL10.GL_NICEST);							
		}

		@Override
		public void onDrawFrame(GL10 gl)
		{
			// Applies the light toggle once per menu change instead of every frame.
			if(bIsLightProcess==false)
			{
				if(bIsLightEnable)
					gl.glEnable(GL10.GL_LIGHTING);
				else
					gl.glDisable(GL10.GL_LIGHTING);
				bIsLightProcess=true;
			}

			drawPlaying(gl);
		}

		public void MyFinish()
		{
			MainActivity.this.finish();
		}


		public void drawPlaying(GL10 gl)
		{
			// Start rendering the image in OpenGL
			iContFps++;
			long lTimerAus=System.currentTimeMillis();
			// Counts frames over windows of at least one second. For example, 58 frames in 1003 ms
			// shows "fps: 58".
			if (lTimerAus-lTimer>=1000)
			{
				sFps=String.format("fps: %d",iContFps);
				iContFps=0;
				lTimer=lTimerAus;
			}

			//clear the color buffer to show the ClearColor we called above...
			gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT  );	
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();


			// Camera at (-0.2, 0.4, -1.5), looking toward (0, 0, 0.8), with Y up.
			GLU.gluLookAt(gl, -0.2f, 0.4f, -1.5f, 0, 0,0.8f , 0, 1, 0);

			// The fps text is drawn unlit; lighting is turned back on afterwards only if the user
			// enabled it.
			if(bIsLightEnable)
				gl.glDisable(GL10.GL_LIGHTING);
			//disegno gli fps
			gl.glPushMatrix();
			this.fps.PrintAt(gl,sFps,0,0);
			gl.glPopMatrix();

			if(bIsLightEnable)
				gl.glEnable(GL10.GL_LIGHTING);

			gl.glPushMatrix();
			// The model is rotated about X first, then Z, then Y. Reordering these calls changes
			// the result.
			gl.glRotatef(mRotateAsseY,0,1,0);
			gl.glRotatef(mRotateAsseZ,0,0,1);  
			gl.glRotatef(mRotateAsseX,1,0,0);  

			// One fixed 1.1 step per frame, whatever the pinch size. Spreading the fingers
			// (negative) gives 0.5 / 1.1 ≈ 0.45; pinching in gives 0.5 * 1.1 = 0.55.
			if (mScaleFactor < 0)
			{
				fScale/=fFactor;
				mScaleFactor=0;
			}
			else if (mScaleFactor > 0)
			{
				fScale*=fFactor;
				mScaleFactor=0;
			}

			gl.glScalef(fScale, fScale, fScale);

			if(bIsObjFile)
				mObj.draw(gl);
			else
				m3ds.draw(gl);

			gl.glPopMatrix();
			angle+=0.5f;

			if(angle>360)
				angle=0;
		}


		private class Vector3
		{
			public float x;
			public float y;
			public float z;

			public Vector3(float x, float y, float z) {
				this.x = x;
				this.y = y;
				this.z = z;
			}
			public Vector3() {

			}
			void set(float x, float y, float z) {
				this.x = x;
				this.y = y;
				this.z = z;
			}

		}//end class
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			// Positive when the fingers move closer together.
			mScaleFactor=detector.getPreviousSpan()-detector.getCurrentSpan();
			return true;  
		}
	}

	private class RotateListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public boolean onScroll (MotionEvent e1, MotionEvent e2,float distanceX, float distanceY)
		{
			if(iRotateCtrl==3)
			{
				// Drags with a component of magnitude 1 or less count as one-axis. A near-vertical
				// drag changes the Y angle by distanceY; a near-horizontal drag changes the X
				// angle by distanceX.
				if(distanceX>=-1 && distanceX<=1 && (distanceY<-1 || distanceY>1))
					mRotateAsseY-=distanceY;
				if(distanceY>=-1 && distanceY<=1 && (distanceX<-1 || distanceX>1))
					mRotateAsseX-=distanceX;

				// Diagonal drags turn Z. distanceX is used when it is positive and above
				// distanceY, or negative and below it. For example, dx=3 and dy=-5 picks dx.
				if((distanceX<-1 || distanceX>1) && (distanceY<-1 || distanceY>1))
				{
					if((distanceX>0 && distanceX>distanceY) || (distanceX<0 && distanceX<distanceY))
						mRotateAsseZ-=distanceX;
					else
						mRotateAsseZ-=distanceY;

				}
			}
			else
			{
				// In a locked-axis mode, only near-vertical drags rotate, and distanceY feeds the
				// chosen axis. Mode -1 ignores drags.
				if(distanceX>=-1 && distanceX<=1 && (distanceY<-1 || distanceY>1))
				{
					if(iRotateCtrl==0)
						mRotateAsseX-=distanceY;
					else if(iRotateCtrl==1)
						mRotateAsseY-=distanceY;
					else if(iRotateCtrl==2)
						mRotateAsseZ-=distanceY;
				}
			}
			return true;
		}
	}

	/**
	 * Lines end with '\r' only, and write errors are swallowed so logging never stops the viewer.
	 */
	public void WriteLog(String csLog)
	{
		try 
		{
			fOut.write(csLog.getBytes());
			fOut.write('\r');
			fOut.flush();
		} 
		catch (IOException e) { }
	}

	public void CloseLog()
	{
		try 
		{
			fOut.close();
		} 
		catch (IOException e) { }
	}

}
