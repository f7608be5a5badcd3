package com.velvelio;

/**
 * The three vertex indices of one triangle.
 */
public class CSVector3
{
	public short x;
	public short y;
	public short z;

	public CSVector3(short x, short y, short z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
