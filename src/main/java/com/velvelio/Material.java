package com.velvelio;

/**
 * A 3DS material: its name and diffuse colour, matched by name to a mesh's material groups.
 */
public class Material
{
	public String mMaterialName;
	public float red;
	public float green;
	public float blue;

	public Material(String name, float r, float g, float b)
	{
		mMaterialName=name;
		red=r;
		green=g;
		blue=b;
	}
}
