package com.velvelio;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists a folder (folders first, then the files whose ending is in FORMAT_FILTER) and returns the
 * model (obj, 3ds) and the texture (jpg, png) picked in it to the caller.
 */
public class FileDialog extends ListActivity
{
	String[] formatFilter;
	boolean bCanSelectOnlyTex;
	/**
	 * Full path of each row, in the order shown; a folder's ends in "/".
	 */
	List<String> paths=new ArrayList<String>();
	String sModel="";
	String sTexture="";
	TextView myPath;
	TextView selectedFile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		myPath=(TextView)findViewById(R.id.path);
		selectedFile=(TextView)findViewById(R.id.textViewFilename);

		formatFilter=getIntent().getStringArrayExtra("FORMAT_FILTER");
		bCanSelectOnlyTex=getIntent().getBooleanExtra("CAN_SELECT_ONLY_TEX", false);

		findViewById(R.id.fdButtonSelect).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Select();
			}
		});

		getDir(getIntent().getStringExtra("START_PATH"));
	}

	/**
	 * Lists dirPath; a folder that cannot be read leaves the list as it was.
	 */
	private void getDir(String dirPath)
	{
		File folder=new File(dirPath);
		File[] files=folder.listFiles();
		if(files==null)
		{
			Toast.makeText(this, getString(R.string.cant_read_folder, folder.getPath()), Toast.LENGTH_LONG).show();
			return;
		}
		Arrays.sort(files);

		List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>();
		paths.clear();
		if(folder.getParent()!=null)
			addRow(rows, "../", folder.getParent()+"/", R.drawable.folder);
		for(File f : files)
			if(f.isDirectory())
				addRow(rows, f.getName()+"/", f.getPath()+"/", R.drawable.folder);
		for(File f : files)
			if(!f.isDirectory() && isInFilter(f.getName()))
				addRow(rows, f.getName(), f.getPath(), R.drawable.file);

		myPath.setText(getString(R.string.location, folder.getPath()));
		setListAdapter(new SimpleAdapter(this, rows, R.layout.file_dialog_row,
				new String[] { "name", "image" }, new int[] { R.id.fdrowtext, R.id.fdrowimage }));
	}

	private void addRow(List<Map<String, Object>> rows, String name, String path, int image)
	{
		Map<String, Object> row=new HashMap<String, Object>();
		row.put("name", name);
		row.put("image", image);
		rows.add(row);
		paths.add(path);
	}

	private boolean isInFilter(String name)
	{
		for(String ext : formatFilter)
			if(name.toLowerCase().endsWith("."+ext.toLowerCase()))
				return true;
		return false;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		File file=new File(paths.get(position));
		if(paths.get(position).endsWith("/"))
			getDir(file.getPath());
		else
		{
			String name=file.getName().toLowerCase();
			if(name.endsWith(".obj") || name.endsWith(".3ds"))
				sModel=file.getPath();
			else
				sTexture=file.getPath();
			selectedFile.setText(sModel+"\n"+sTexture);
		}
	}

	/**
	 * Returns the model and its texture ("" when none); a texture alone only when the caller
	 * allows it, as RESULT_PATH_OBJ with IS_ONLY_TEXT "1".
	 */
	private void Select()
	{
		String sResult=sModel;
		String sOnlyTex="0";
		if(sResult.length()==0 && bCanSelectOnlyTex)
		{
			sResult=sTexture;
			sOnlyTex="1";
		}
		if(sResult.length()==0)
		{
			Toast.makeText(this, R.string.no_data, Toast.LENGTH_LONG).show();
			return;
		}
		Intent result=new Intent();
		result.putExtra("RESULT_PATH_OBJ", sResult);
		result.putExtra("RESULT_PATH_TEX", sTexture);
		result.putExtra("IS_ONLY_TEXT", sOnlyTex);
		setResult(RESULT_OK, result);
		finish();
	}
}
